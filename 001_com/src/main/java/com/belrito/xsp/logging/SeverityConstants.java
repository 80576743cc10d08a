package com.belrito.xsp.logging;

/**
 * Provides constants-based definitions of the severity levels.
 * The values are defined explicitly rather than relying on auto increment.
 */
public interface SeverityConstants
{
    /**
     * These values double as indexes into the Severity arrays, so their order must match.
     */
    short SEV_DEV_DEBUG                = 0;
    short SEV_FIELD_DEBUG              = 1;
    short SEV_INFO                     = 2;
    short SEV_NOTICE                   = 3;
    short SEV_WARNING                  = 4;
    short SEV_NONE                     = 5; // Special severity for tailored output
}
