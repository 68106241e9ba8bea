/*
 * Stand-in for the consent SDK's ConsentStatus (the consent service isn't rebuilt here).
 */
package com.google.ads.consent;

public enum ConsentStatus
{
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
