/*
 * Build kinds; AppInfo.buildType resolves one by upper-casing its name.
 */
package com.britetix.assist.app;

public enum BuildType
{
    DEBUG, ANALYSIS, RELEASE
}
