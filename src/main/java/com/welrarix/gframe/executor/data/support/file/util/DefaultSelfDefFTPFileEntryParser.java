package com.welrarix.gframe.executor.data.support.file.util;

import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * The default listing parser for servers without a parser of their own: Unix-style lines.
 */
public class DefaultSelfDefFTPFileEntryParser extends UnixFTPEntryParser {
}
