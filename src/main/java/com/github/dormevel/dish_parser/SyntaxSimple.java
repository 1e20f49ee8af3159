/*
 * Reads a small brace-and-semicolon syntax whose sentences start with a flavor token: an optional
 * ! mark, a word, an optional @word table name and an optional #number cut-in-at, then parameter
 * text. scanBlock pulls lines from a Scanner until a brace block closes, strips block comments
 * with removeCommentBlocks and drops the braces. splitSentences then cuts that text at semicolons
 * outside double quotes and checks each sentence against REGEX_SENTENCE. splitWithQuotedString is
 * the quote-aware tokenizer shared by removeCommentBlocks and buildMap, with match as its
 * character test. All members are static, and the methods keep their working state in locals.
 */
package com.github.dormevel.dish_parser;

import com.github.dormevel.common.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxSimple {
	public static final String SYMBOL_COMMENT = "//";
	public static final String SYMBOL_BLOCK_BEGIN = "{";
	public static final String SYMBOL_BLOCK_END = "}";
	public static final String SYMBOL_QUOTE = "\"";
	public static final String SYMBOL_SQUOTE = "'";
	public static final String SYMBOL_DELICIOUS = "!";
	public static final String SYMBOL_EQUAL = "=";
	public static final String[] WHITE_SPACES = { " ", "\t", "\r", "\n" };

	public static final String RESERVED_VAR_PREFIX_THIS_DOT = "this.";
	public static final String[] RESERVED_VAR_PREFIXES = { RESERVED_VAR_PREFIX_THIS_DOT, };
	public static final String RESERVED_TABLE_NAME = "tableName";
	public static final String RESERVED_START_DATE_ISO = "startDateIso";

	// important: continuous match has priority, not shortest match!!!
	public static final String REGEX_BLOCK = "^\\s*\\{([^\"]*\"[^\"]*\")*[^\"]*\\}\\s*$";
	/**
	 * scanBlock keeps reading lines while the joined text matches this but not REGEX_BLOCK.
	 */
	public static final String REGEX_BLOCK_BEGIN = "^\\s*\\{.*";
	public static final String REGEX_BLOCK_END = "^.*\\}\\s*";
	public static final String REGEX_COMMENT_LINE = "^\\s*\\{?\\s*" + SYMBOL_COMMENT + ".*";
	public static final String REGEX_WORD = "[_%A-Za-z0-9]+";
	public static final String REGEX_NUMBER = "0|[1-9][0-9]*";
	/**
	 * Groups: 1 is the ! mark, 2 the flavor word, 4 the table name and 6 the cut-in-at number;
	 * groups 3 and 5 include the @ and # signs.
	 */
	public static final String REGEX_FLAVOR = "\\s*(!)?([_%A-Za-z0-9]+)(@([_%A-Za-z0-9]+))?(#(0|[1-9][0-9]*))?";
	/**
	 * Anchored form of the flavor, with group 7 taking the rest, so a one-line sentence fails only
	 * if it does not begin with an optional ! and a word.
	 */
	public static final String REGEX_SENTENCE = "^\\s*(!)?([_%A-Za-z0-9]+)(@([_%A-Za-z0-9]+))?(#(0|[1-9][0-9]*))?\\s*(.*)$";
	// split only where an even number of quotes follows, i.e. outside quoted text
	public static final String REGEX_SPLIT_SENTENCES = "\\s*;\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	public static final String REGEX_SPLIT_FLAVOR = "\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	public static final String REGEX_SPLIT_PARAMS = "\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	public static final String REGEX_SPLIT_KEY_VALUE = "=(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	/**
	 * Matches the norm text built by splitWithQuotedString with X for each text piece: an optional
	 * bare piece, then key=value pairs, e.g. X=X X=X.
	 */
	public static final String REGEX_MATCH_NORM_PATAMS = "(\\s*X\\s*)?((\\s*X\\s*)=(\\s*X\\s*))*";
	public static final String NORM_TEXT_PLACEHOLDER = "X";

	public static final String GO_IN = "in";
	public static final String GO_OUT = "out";

	public static final Pattern PATTERN_MATCH_NORM_PATAMS = Pattern.compile(REGEX_MATCH_NORM_PATAMS);
	public static final Pattern PATTERN_FLAVOR = Pattern.compile(REGEX_FLAVOR);

	/**
	 * Null or blank names count as reserved, as does a trimmed name starting with this.
	 */
	public static final boolean isReservedVarName(String varName) {
		if (null == varName || varName.trim().isEmpty()) {
			return true;
		} else {
			varName = varName.trim();
		}

		for (String reserved : RESERVED_VAR_PREFIXES) {
			if (varName.startsWith(reserved)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pairs are split outside single quotes; keys and values are peeled, trimmed and stored as
	 * String, and a repeated key keeps its last value.
	 */
	public static Map<String, Object> buildMap(String params, String pairDelimiter, String keyValueDelimiter) {
		// eg. buildMap("A=10, B= 20, C ", ",", "=")
		// return {A:10, B:20, C:""}
		Map<String, Object> map = new HashMap<String, Object>(0);

		if (null == params || params.trim().isEmpty()) {
			return map;
		}

		// A trailing delimiter leaves an empty last piece, which becomes an empty key.
		List<String> kvs = splitWithQuotedString(params, SYMBOL_SQUOTE, new String[] { pairDelimiter },
				Integer.MAX_VALUE, false, null);
		for (String s : kvs) {
			// Limit 2 splits only at the first keyValueDelimiter, so a value may contain it. A piece
			// with no keyValueDelimiter maps to "".
			List<String> ss = splitWithQuotedString(s, SYMBOL_SQUOTE, new String[] { keyValueDelimiter }, 2, true,
					null);
			if (2 != ss.size()) {
				if (1 == ss.size()) {
					map.put(ss.get(0).trim(), "");
					continue;
				} else {
					return null;
				}
			}
			String k = ss.get(0).trim();
			String v = ss.get(1).trim();
			map.put(k, v);
		}

		return map;
	}

	public static void main(String[] args) throws BadSmellException {
		String[] ss = new String[] { "flavor1", "!flavor2", "flavor3@tableName", "flavor4#23", "!flavor@tableName#99" };
		for (String s : ss) {
			Matcher m = PATTERN_FLAVOR.matcher(s);
			while (m.find()) {
				for (int i = 0; i < m.groupCount() + 1; ++i) {
					String group = m.group(i);
					System.out.println(i + ": [" + group + "]");
				}
			}
		}
		String raw = "/*0\r\n00*/A/*B*/C*/D/*E/*F*/G*/H/*I\r\nJ*/K";
		System.out.println(removeCommentBlocks(raw));
	}

	/**
	 * Returns the next block without its braces, or one line if the first kept line does not open
	 * with {. E.g. lines {, a 1; and b 2 } join as { a 1; b 2 } and yield a 1; b 2. Throws when
	 * input ends before the closing brace, or when the result has an odd double-quote count.
	 */
	public static String scanBlock(Scanner scanner) throws BadSmellException {
		StringBuilder sb = new StringBuilder();
		String block = "";

		while (scanner.hasNextLine()) {
			String line = scanNextLineIgnoreCommentOrEmptyLines(scanner);
			if (line.isEmpty()) {
				continue;
			}
			sb.append(" ");
			sb.append(line);
			block = sb.toString();
			// An odd quote count keeps REGEX_BLOCK from matching, so a } inside quoted text does
			// not end the block.
			if (block.matches(REGEX_BLOCK_BEGIN) && !block.matches(REGEX_BLOCK)) {
				continue;
			} else {
				break;
			}
		}

		// at this point the block may be a multi-line commented
		block = removeCommentBlocks(block);

		if (block.matches(REGEX_BLOCK_BEGIN)) {
			if (!block.matches(REGEX_BLOCK)) {
				throw new BadSmellException("Syntax error: missing end brace of '}'.");
			}
			block = block.substring(1, block.length() - 1);
		}
		block = block.trim();
		int count = count(block, SyntaxSimple.SYMBOL_QUOTE);
		if (count % 2 == 1)
			throw new BadSmellException("Syntax error: quote mismatches.");
		return block;
	}

	/**
	 * Null gives null. E.g. a 1; b "x;y" ;; c gives a 1, b "x;y" and c: the quoted ; stays and the
	 * empty piece is dropped.
	 */
	public static List<String> splitSentences(String line) throws BadSmellException {
		if (null == line) {
			return null;
		}
		int count = count(line, SyntaxSimple.SYMBOL_QUOTE);
		if (count % 2 == 1)
			throw new BadSmellException("Syntax error: quote mismatches.");
		String[] ss = line.split(SyntaxSimple.REGEX_SPLIT_SENTENCES);
		List<String> lines = new ArrayList<String>(ss.length);
		for (String s : ss) {
			if (s.trim().isEmpty()) {
				continue;
			}
			if (s.startsWith(SYMBOL_COMMENT)) {
				continue;
			}
			if (!s.matches(SyntaxSimple.REGEX_SENTENCE)) {
				throw new BadSmellException("Syntax error: " + s);
			}
			lines.add(s);
		}

		return lines;
	}

	private static int count(String content, String needle) {
		if (content == null || needle == null)
			return -1;

		int count = 0;
		Pattern p = Pattern.compile(needle);
		Matcher m = p.matcher(content);
		while (m.find())
			++count;

		return count;
	}

	/**
	 * Returns the trimmed line unless it is empty or a comment. For a comment, a { or } is
	 * salvaged so scanBlock still sees the block open or close, e.g. // end } gives }; otherwise
	 * it returns "". Callers must check hasNextLine first.
	 */
	private static String scanNextLineIgnoreCommentOrEmptyLines(Scanner scanner) {
		String line = scanner.nextLine().trim();
		if (null != line && !line.isEmpty() && !line.matches(REGEX_COMMENT_LINE)) {
			return line;
		} else if (line.startsWith(SYMBOL_BLOCK_BEGIN)) {
			// keep the brace of a commented line
			return SYMBOL_BLOCK_BEGIN;
		} else if (line.matches(REGEX_BLOCK_END)) {
			return SYMBOL_BLOCK_END;
		} else {
			return "";
		}
	}

	/**
	 * Cuts at the first whitespace outside double quotes into the flavor token and the parameters;
	 * gives one element when there is no such whitespace.
	 */
	public static String[] slideFlavor(String line) {
		return line.trim().split(REGEX_SPLIT_FLAVOR, 2);
	}

	/**
	 * groupOccurrence counts from 1; with fewer matches, source returns unchanged. E.g. regex
	 * a(\d), source a1a2, group 1, occurrence 2 and replacement 9 give a1a9.
	 */
	public static String replaceGroup(String regex, String source, int groupToReplace, int groupOccurrence,
			String replacement) {
		Matcher m = Pattern.compile(regex).matcher(source);
		for (int i = 0; i < groupOccurrence; i++)
			if (!m.find())
				return source;
		return new StringBuilder(source).replace(m.start(groupToReplace), m.end(groupToReplace), replacement).toString();
	}

	/**
	 * E.g. salt@t1#2 x=1 with TABLE_NAME and t9 gives salt@t9#2 x=1, and with a null or empty
	 * replacement gives salt#2 x=1. The parameters are only trimmed and rejoined with one space.
	 */
	public static String replaceFlavor(String line, Flavor.FlavorPart flavorPart, String replacement)
			throws BadSmellException {
		if (null == line || line.trim().isEmpty() || null == flavorPart) {
			throw new BadSmellException("Invalid Parameters.");
		}
		// flavor@tableName#cutInAt
		line = line.trim();
		replacement = replacement == null ? "" : replacement.trim();

		String[] parts = SyntaxSimple.slideFlavor(line);
		parts[0] = parts[0].trim();
		if (parts.length == 2) {
			parts[1] = parts[1].trim();
		}

		switch (flavorPart) {
		case TABLE_NAME:
			if (replacement.isEmpty()) {
				parts[0] = parts[0].replaceAll("[@](" + REGEX_WORD + ")", "");
			} else if (replacement.matches(REGEX_WORD)) {
				parts[0] = parts[0].replaceAll("[@](" + REGEX_WORD + ")", "@" + replacement);
			} else {
				throw new BadSmellException("Invalid tableName.");
			}
			break;
		case CUT_IN_AT:
			if (replacement.isEmpty()) {
				parts[0] = parts[0].replaceAll("[#](" + REGEX_NUMBER + ")", "");
			} else if (replacement.matches(REGEX_NUMBER)) {
				parts[0] = parts[0].replaceAll("[#](" + REGEX_NUMBER + ")", "#" + replacement);
			} else {
				throw new BadSmellException("Invalid cutInAt.");
			}
			break;
		case IS_DELICIOUS:
			if (replacement.isEmpty()) {
				if (parts[0].startsWith(SYMBOL_DELICIOUS)) {
					parts[0] = parts[0].substring(1);
				}
			} else if (SYMBOL_DELICIOUS.equals(replacement)) {
				if (!parts[0].startsWith(SYMBOL_DELICIOUS)) {
					parts[0] = SYMBOL_DELICIOUS + parts[0];
				}
			} else {
				throw new BadSmellException("Invalid isDelicious.");
			}
			break;
		default:
			throw new BadSmellException("Invalid flavorPart.");
		}

		if (1 == parts.length) {
			return parts[0];
		} else {
			return parts[0] + " " + parts[1];
		}
	}

	/**
	 * The reserved-part keys go to a separate list before removal, so no key set returned by the
	 * dish is iterated while elements are removed.
	 */
	public static void removeReservedParameters(IDish dish) {
		for (String key : Constants.RESERVED_PARAMETERS) {
			dish.removeElement(key);
		}
		List<String> keysToRemove = new ArrayList<String>(dish.size());
		for (String reservedPart : Constants.RESERVED_PARAMETER_PARTS) {
			keysToRemove.addAll(dish.getElementKeySet(reservedPart));
		}
		for (String key : keysToRemove) {
			dish.removeElement(key);
		}
	}

	public static String removeCommentBlocks(String raw) {
		if (null == raw || raw.trim().isEmpty()) {
			return "";
		}

		String quote = SYMBOL_QUOTE;
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		int pos = 0;
		char[] rawChars = raw.toCharArray();

		while (pos < rawChars.length) {
			if (match(rawChars, pos, quote)) {
				quoted = !quoted;
				sb.append(quote);
				pos += quote.length();
				continue;
			}

			if (quoted) {
				sb.append(rawChars[pos]);
				pos++;
				continue;
			}

			if (match(rawChars, pos, "/*")) {
				List<String> pieces = splitWithQuotedString(raw.substring(pos), quote,
						new String[] { "*/" }, 2, false, null);
				if (pieces.size() > 1) {
					raw = pieces.get(1);
					pos = 0;
					rawChars = raw.toCharArray();
				} else {
					// unterminated comment block: keep it as text
					sb.append(rawChars[pos]);
					pos++;
				}
			} else {
				sb.append(rawChars[pos]);
				pos++;
			}
		}

		return sb.toString().trim();
	}

	/**
	 * Splitters inside quote pairs are ignored, and the first one in array order wins at a
	 * position. An empty piece before a splitter is dropped, but the final piece is always added:
	 * a,,b split on , gives a and b, while a, gives a and "". norm, if given, records a
	 * placeholder for each kept piece plus each splitter.
	 */
	public static List<String> splitWithQuotedString(String raw, String quote, String[] splitters, int limit,
			boolean peel, StringNorm norm) {
		// quote like " or '
		List<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		int pos = 0;
		char[] rawChars = raw.toCharArray();

		while (pos < rawChars.length) {
			if (match(rawChars, pos, quote)) {
				quoted = !quoted;
				sb.append(quote);
				pos += quote.length();
				continue;
			}

			if (quoted) {
				sb.append(rawChars[pos]);
				pos++;
				continue;
			}

			String splitter = null;
			for (String one : splitters) {
				if (match(rawChars, pos, one)) {
					splitter = one;
					break;
				}
			}

			if (splitter != null) {
				String beforeSymbol = sb.toString();
				if (!beforeSymbol.isEmpty()) {
					beforeSymbol = peel ? StringTools.peel(beforeSymbol, quote) : beforeSymbol;
					result.add(beforeSymbol);
					if (null != norm) {
						norm.append(norm.getTextPlaceholder());
					}
				}
				sb.setLength(0); // reset

				if (null != norm) {
					norm.append(splitter);
				}
				pos += splitter.length();
				// With limit 2, k=v=w split on = gives k and v=w: the rest after this splitter is
				// taken unscanned.
				if (result.size() + 1 == limit) {
					String afterSymbol = raw.substring(pos);
					afterSymbol = peel ? StringTools.peel(afterSymbol, quote) : afterSymbol;
					result.add(afterSymbol);
					if (null != norm) {
						norm.append(norm.getTextPlaceholder());
					}
					return result;
				}
			} else {
				sb.append(rawChars[pos]);
				pos++;
			}
		}

		String remain = sb.toString();
		remain = peel ? StringTools.peel(remain, quote) : remain;
		result.add(remain);
		if (null != norm && !remain.isEmpty()) {
			norm.append(norm.getTextPlaceholder());
		}
		return result;
	}

	/**
	 * Arrays.copyOfRange pads past the array end with null characters, so a symbol overrunning the
	 * end compares unequal instead of throwing.
	 */
	public static boolean match(char[] rawChars, int pos, String symbol) {
		String found = new String(Arrays.copyOfRange(rawChars, pos, pos + symbol.length()));
		return found.equals(symbol);
	}
}
