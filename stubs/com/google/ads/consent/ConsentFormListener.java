/*
 * Stand-in for the consent SDK's form listener, under the member names the app calls:
 * a() when the form has loaded, b() on an error, a(status) when the form is closed.
 */
package com.google.ads.consent;

public class ConsentFormListener
{
	public void a()
	{
	}

	public void b()
	{
	}

	public void a(ConsentStatus status)
	{
	}
}
