/*
 * Receives a post's outcome: the response text, or an error description.
 */
package com.wellato.cms.client;

interface INetworkMetricsCallback
{
  void onSuccess(String response);

  void onError(String error);
}
