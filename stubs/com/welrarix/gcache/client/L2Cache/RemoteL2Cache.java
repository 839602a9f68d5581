/* Stand-in for the maker's cache client (com.welrarix.gcache), which cannot be had: gframe only holds it by type and calls no member. */
package com.welrarix.gcache.client.L2Cache;

public class RemoteL2Cache {
}
