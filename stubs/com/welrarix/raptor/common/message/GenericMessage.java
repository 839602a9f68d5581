/* Stand-in for the maker's com.welrarix.raptor message type, which cannot be had: gframe only holds it by type and calls no member. */
package com.welrarix.raptor.common.message;

public class GenericMessage {
}
