package com.wellato.cms.client;

/**
 * This class provides methods to retrieve version information.
 *
 */

public class KonyCMSVersion{
    /**
     * Compile-time constants, so the compiler inlines them into any class that references the
     * field directly; those classes must be rebuilt to pick up a changed value.
     */
    private static final String KONY_SDK_VERSION = "9.2.54";
    private static final String KONY_SDK_TYPE = "android-native";
    private static final String KONY_PLATFORM_TYPE = "android";

    /**
     * Gets the Sdk Version information
     * @return - CMS SDK Version
     */
    public static String getSdkVersion(){
        // The value is fixed at build time and never read from the package or a manifest.
        return KONY_SDK_VERSION;
    }

    /**
     * Gets sdk Type
     * @return - Type of the SDK
     */
    public static String getSdkType(){
        return KONY_SDK_TYPE;
    }

    /**
     * Gets type of the Platform
     * @return - CMS SDK Platform Type
     */
    public static String getPlatformType(){
        return KONY_PLATFORM_TYPE;
    }
}
