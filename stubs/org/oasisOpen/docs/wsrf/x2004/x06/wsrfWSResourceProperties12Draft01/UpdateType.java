/* Stand-in for a WSRF schema type that no registry serves: gframe only holds it by type and calls no member. */
package org.oasisOpen.docs.wsrf.x2004.x06.wsrfWSResourceProperties12Draft01;

public class UpdateType {
}
