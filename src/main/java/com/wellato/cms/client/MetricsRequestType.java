/*
 * The kind of report; its name is sent as "reporttype".
 */
package com.wellato.cms.client;

enum MetricsRequestType
{
  TYPE_SESSION, TYPE_CUSTOM_METRICS, TYPE_METRICS
}
