// Stands in for the unavailable org.ixmerex library: 3.0.0 keeps this flag in ParserConfig.
package org.ixmerex.core.basic;

public class Config {
    public static boolean PARSER_USE_LOWERCASE_SYMBOLS = org.matheclipse.parser.client.ParserConfig.PARSER_USE_LOWERCASE_SYMBOLS;
}
