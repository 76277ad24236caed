/*
 * Rejects a SQL where clause that contains any word that is neither a known column nor one of
 * seven keywords; null passes.
 */
package com.brivanix.sdk.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks that a where clause names only known columns. */
public class SelectionValidator {
	private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final List<String> KEYWORDS = Arrays.asList("AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE");

	public static void validate(String where, HashSet<String> columns) {
		if (where == null) {
			return;
		}
		// Quoted literals become '' first, so their words are not checked. For example, "name =
		// 'Bob' AND age > 3" yields name, AND and age; numbers never match.
		Matcher m = WORD.matcher(where.replaceAll("'[^']*'", "''"));
		while (m.find()) {
			String word = m.group();
			if (!columns.contains(word) && !KEYWORDS.contains(word.toUpperCase(Locale.ENGLISH))) {
				throw new IllegalArgumentException("invalid column in selection: " + word);
			}
		}
	}
}
