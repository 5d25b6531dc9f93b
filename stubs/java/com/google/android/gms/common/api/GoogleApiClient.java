// Stand-in for Google Play services' GoogleApiClient (not served): the type PersonListActivity
// declares a field of; nothing connects it.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
