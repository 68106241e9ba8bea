/*
 * initialize has an empty body, so calling it any number of times changes nothing.
 */
package com.mivorio.dev872461.app1010509;

/**
 * App-wide set-up that runs once the application context is known. The app's parts set
 * themselves up when first used, so nothing has to be prepared here.
 */
public class AppInitializer
{
	static void initialize()
	{
	}
}
