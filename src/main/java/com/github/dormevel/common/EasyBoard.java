package com.github.dormevel.common;

import com.github.dormevel.query.QueryBase;
import com.github.dormevel.query.QueryExpression;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds string and map variables per owner, with GLOBAL as the fallback scope and, for strings,
 * the configuration as the last fallback. It also resolves ${...} expressions and evaluates
 * condition text against them.
 */
public class EasyBoard {

	public static final String OWNER_GLOBAL = "GLOBAL";
	
	public static final String RESERVED_NOW = "now";
	public static final String RESERVED_TODAY = "today";
	public static final String RESERVED_YESTERDAY = "yesterday";
	public static final String RESERVED_TOMORROW = "tomorrow";

	public static final String RESERVED_RANDOM = "random";
	public static final String RESERVED_CVT_DT = "cvtDt";
	public static final String RESERVED_LOWERCASE = "lowercase";
	public static final String RESERVED_UPPERCASE = "uppercase";
	public static final String RESERVED_REMOVE = "remove";
	public static final String RESERVED_EVAL = "eval";
	public static final String RESERVED_LIST = "list";
	public static final String RESERVED_PEEL = "peel";
	public static final String RESERVED_STORE = "store";

	public static final String RESERVED_SEQ = "seq";
	private static int seq = 0;
	
	public static final String RESERVED_MAP2DATATABLE = "map2dt";

	/**
	 * Separates a function name from its parameters, e.g. ${list>;>a;b;c}
	 */
	public static final String PARAM_SEPARATOR = ">";
	
	private static Logger log = Logger.getLogger(EasyBoard.class.getName());
	private static Map<String,String> reservedControlCharacters = new HashMap<String,String>();
	static {
		reservedControlCharacters.put("$", "_DOLLAR_");
		reservedControlCharacters.put("{", "_CB_LEFT_");
		reservedControlCharacters.put("}", "_CB_RIGHT_");
		reservedControlCharacters.put("%", "_PCT_");
		reservedControlCharacters.put("[", "_BB_LEFT_");
		reservedControlCharacters.put("]", "_BB_RIGHT_");
	}

	private final Properties conf;
	private final Keeper<Map<String,String>> mapVars = new Keeper<Map<String,String>>(new FactoryOfMap());
	private final Keeper<String> stringVars = new Keeper<String>();
	
	private final Keeper<IEvaluator> registeredEvaluators = new Keeper<IEvaluator>();

	private static final String REGEX_CONTAINS_VAR_EXPRESSION = ".*\\$\\{[^\\{\\}]+\\}.*"; // contains something like: ${...}
	
	private static final String[] VAR_IND = new String[] { "$", "{", "}" };
	/**
	 * The inner part excludes braces, so only an innermost ${...} matches. Nested expressions such
	 * as ${lowercase>${a}} are resolved from the inside out, one per pass of resolve.
	 */
	private static final Pattern PATTERN_STRING_VAR = Pattern.compile("(\\$\\{([^\\{\\}]*)\\})");
	private static final Pattern PATTERN_MAP_VAR = Pattern.compile("(\\$\\{([^\\{\\}\\.]+)\\.([^\\{\\}]+)\\})");
	
	private static final String REMOVE_EXPRESSION_REGEX = "\\$\\{remove>.+\\}";	// ${remove>...}

	/**
	 * EACH_IND and VAR_IND are paired by index, so changing one array means changing the other.
	 */
	private static final String[] EACH_IND = new String[] { "%", "[", "]" };
	private static final Pattern PATTERN_EACH = Pattern.compile("(%\\[([^\\[\\]]*)\\])");
	public static final String PARAM_SEPARATOR_EACH = "^";
	public static final String EACH = "@";
	
	private String outputPath;
	private String[] protectedKeys = new String[0];
	
	public EasyBoard(Properties conf) {
		this.conf = conf;
		init();
	}
	
	protected void init() {
	}
	
	/**
	 * @param owner
	 * 
	 * @param conditionExpression possible values
	 * 			true
	 * 			false
	 * 			name of a registered evaluator
	 *			a is empty (a is not defined, or a is defined as empty)
	 *			a is not empty
	 *			a is a map
	 *			a is not a map
	 *			a contains non-empty values (a is defined as a map with at least one defined value not empty)
	 *			a contains only empty values (a is not defined, or a is defined as a map with all defined values empty)
	 *			a is greater than b
	 *			a is equal or greater than b
	 *			a matches regex
	 *			a does not match regex
	 *			a is not b
	 *			a is b
	 *			
	 * Remarks: is/is not works for both operands that must be resolvable. "is not" is the equivalent to "!="
	 * @return
	 */
	public boolean evaluate(String owner, String conditionExpression) {
		// Set only by branches whose answer for an undefined operand is "yes": is empty, is not a
		// map, and contains only empty values.
		boolean unresolvableIsSuccess = false;
		try {
			// if the expression contains any ${}, resolve it
			conditionExpression = resolve(owner, conditionExpression);
			if ("true".equalsIgnoreCase(conditionExpression)) {
				return true;
			}
			if ("false".equalsIgnoreCase(conditionExpression)) {
				return false;
			}
			//----------------------------------------------------------------------------------------------------------
			// check if it is a declared business condition expression, e.g.
			//    ${transaction amount is less than 100}
			if (registeredEvaluators.containsKey(owner, conditionExpression)) {
				return registeredEvaluators.get(owner, conditionExpression).evaluate();
			}			
			
			//----------------------------------------------------------------------------------------------------------
			if (conditionExpression.matches(".*\\s+is\\s+empty\\s*")) {
				unresolvableIsSuccess = true;
				String[] p = conditionExpression.split("\\s+is\\s+empty", 2);
				// resolve variables in a string
				return StringTools.isEmpty(innerResolveOrEmpty(owner, p[0]));
			}
			if (conditionExpression.matches(".*\\s+is\\s+not\\s+empty\\s*")) {
				String[] p = conditionExpression.split("\\s+is\\s+not\\s+empty", 2);
				// resolve variables in a string
				return !StringTools.isEmpty(innerResolveOrEmpty(owner, p[0]));
			}
			//----------------------------------------------------------------------------------------------------------
			if (conditionExpression.matches(".*\\s+is\\s+a\\s+map\\s*")) {
				String[] p = conditionExpression.split("\\s+is\\s+a\\s+map", 2);
				return containsMap(owner, p[0]);
			}
			if (conditionExpression.matches(".*\\s+is\\s+not\\s+a\\s+map\\s*")) {
				unresolvableIsSuccess = true;
				String[] p = conditionExpression.split("\\s+is\\s+not\\s+a\\s+map", 2);
				return !containsMap(owner, p[0]);
			}
			
			//----------------------------------------------------------------------------------------------------------
			if (conditionExpression.matches(".*\\s+contains\\s+non-empty\\s+values\\s*")) {
				String[] p = conditionExpression.split("\\s+contains\\s+non-empty\\s+values", 2);
				// The operand is a map name, trimmed and looked up in the owner's scope and then
				// GLOBAL; it is not resolved as an expression.
				Map<String,String> map = getGlobalMapIfNotMine(owner, p[0]);
				if (null == map) {
					return false;
				}
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (!StringTools.isEmpty(value)) {
						return true;
					}
				}
				return false;
			}
			if (conditionExpression.matches(".*\\s+contains\\s+only\\s+empty\\s+values\\s*")) {
				unresolvableIsSuccess = true;
				String[] p = conditionExpression.split("\\s+contains\\s+only\\s+empty\\s+values", 2);
				Map<String,String> map = getGlobalMapIfNotMine(owner, p[0]);
				if (null == map) {
					return true;
				}
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (!StringTools.isEmpty(value)) {
						return false;
					}
				}
				return true;
			}
			// Checked before the generic "is" branch. Operands are parsed as int, so a non-numeric
			// or out-of-int-range operand throws NumberFormatException out of this method.
			if (conditionExpression.matches(".+\\s+is\\s+greater\\s+than\\s+.+")) {
				String[] p = conditionExpression.split("\\s+is\\s+greater\\s+than\\s+", 2);
				// resolve variables in a string
				String p0 = innerResolveOrSelf(owner, p[0]).trim();
				String p1 = innerResolveOrSelf(owner, p[1]).trim();
				int left = Integer.parseInt(p0);
				int right = Integer.parseInt(p1);
				return left > right;
			}
			if (conditionExpression.matches(".+\\s+is\\s+equal\\s+or\\s+greater\\s+than\\s+.+")) {
				String[] p = conditionExpression.split("\\s+is\\s+equal\\s+or\\s+greater\\s+than\\s+", 2);
				// resolve variables in a string
				String p0 = innerResolveOrSelf(owner, p[0]).trim();
				String p1 = innerResolveOrSelf(owner, p[1]).trim();
				int left = Integer.parseInt(p0);
				int right = Integer.parseInt(p1);
				return left >= right;
			}
			if (conditionExpression.matches(".*\\s+matches\\s+.*")) {
				String[] p = conditionExpression.split("\\s+matches\\s+", 2);
				// resolve variables in a string
				String p0 = innerResolveOrSelf(owner, p[0]).trim();
				String p1 = innerResolveOrSelf(owner, p[1]).trim();
				// An exact match is accepted before p1 is used as a regex, so a literal with regex
				// metacharacters still equals itself. Otherwise an invalid pattern throws out of
				// this method.
				return p0.equals(p1) || p0.matches(p1);
			}
			if (conditionExpression.matches(".*\\s+does\\s+not\\s+match\\s+.*")) {
				String[] p = conditionExpression.split("\\s+does\\s+not\\s+match\\s+", 2);
				// resolve variables in a string
				String p0 = innerResolveOrSelf(owner, p[0]).trim();
				String p1 = innerResolveOrSelf(owner, p[1]).trim();
				return !p0.equals(p1) && !p0.matches(p1);
			}
			// This must be tested before the generic "is" branch below, whose pattern also matches
			// "a is not b".
			if (conditionExpression.matches(".*\\s+is\\s+not\\s.*")) {
				String[] p = conditionExpression.split("\\s+is\\s+not\\s+", 2);
				String p0 = innerResolveOrSelf(owner, p[0]);
				String p1 = innerResolveOrSelf(owner, p[1]);
				return !p0.equals(p1);
			}
			// Operands are compared exactly, case-sensitive and untrimmed. Each side is looked up
			// as a variable name and used literally when it is not one.
			if (conditionExpression.matches(".*\\s+is\\s.*")) {
				String[] p = conditionExpression.split("\\s+is\\s+", 2);
				String p0 = innerResolveOrSelf(owner, p[0]);
				String p1 = innerResolveOrSelf(owner, p[1]);
				return p0.equals(p1);
			}
			// Text matching none of the forms aborts rather than counting as false.
			throw new ImmediateAbortException("Unknown expression: " + conditionExpression);
		} catch (UnresolvableExpressionException uee) {
			if (unresolvableIsSuccess) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Resolve text containing expressions like: ${a} or ${now>yyyy-MM-dd HH:mm:ss}, etc.
	 * The first of the given texts that can be fully resolved is returned.
	 * @param owner
	 * @param arrayOfTextMixedWithExpressions
	 * @return
	 * @throws UnresolvableExpressionException
	 */
	public String resolve(String owner, String... arrayOfTextMixedWithExpressions) throws UnresolvableExpressionException {
		if (null == arrayOfTextMixedWithExpressions || 0 == arrayOfTextMixedWithExpressions.length) {
			throw new UnresolvableExpressionException("Nothing to resolve.");
		}
		// 1. resolve
		for (String textMixedWithExpressions : arrayOfTextMixedWithExpressions) {
			try {
				String current, next = textMixedWithExpressions;
				// Each pass replaces one expression, and the replacement may itself contain
				// ${...}, so passes repeat until the text stops changing. The first alternative
				// that resolves completely is returned; later ones are tried only after an earlier
				// one throws.
				do {
					current = next;
					next = resolveOne(owner, current);
				}
				while (!next.equals(current)); // until equals
				return next; // resolved! expression free for textMixedWithExpressions
			} catch (UnresolvableExpressionException uee) {
				continue;
			}
		}
		// 2. unresolvable!
		throw new UnresolvableExpressionException(Arrays.asList(arrayOfTextMixedWithExpressions).toString());
	}
	
	public String resolveOrSelf(String owner, String textMixedWithExpressions) {
		try {
			return resolve(owner, textMixedWithExpressions);
		} catch (UnresolvableExpressionException uee) {
			return textMixedWithExpressions;
		}
	}

	public String innerResolveOrSelf(String owner, String inner) throws UnresolvableExpressionException {
		// Any failure in this first resolution propagates. The result is then tried as a variable
		// name, e.g. "a" becomes the value of ${a}, and is kept literal when it is not one.
		String textMixedWithExpressions = resolve(owner, inner);
		try {
			return innerResolve(owner, textMixedWithExpressions);
		} catch (UnresolvableExpressionException uee) {
			return textMixedWithExpressions;
		}
	}
	
	/**
	 * An unresolvable name yields an empty string, so "x is empty" is true for an undefined x.
	 */
	public String innerResolveOrEmpty(String owner, String inner) {
		try {
			return innerResolve(owner, inner);
		} catch (UnresolvableExpressionException uee) {
			return "";
		}
	}
	
	/**
	 * Resolve text containing expressions like: a, b, etc. (each is wrapped as ${...} in place)
	 * @param owner
	 * @param inner
	 * @return
	 * @throws UnresolvableExpressionException
	 */
	public String innerResolve(String owner, String... inner) throws UnresolvableExpressionException {
		// Each element of the caller's array is overwritten with its wrapped ${...} form before
		// resolving.
		for (int i=0; i<inner.length; i++) {
			inner[i] = "${" + inner[i] + "}";
		}
		return resolve(owner, inner);
	}
	
	public List<Map<String,String>> resolve(String owner, List<Map<String,String>> maps) throws UnresolvableExpressionException {
		List<Map<String,String>> m = new ArrayList<Map<String,String>>(maps.size());
		for (Map<String,String> map : maps) {
			m.add(resolve(owner, map));
		}
		return m;
	}
	
	public String[] resolveArray(String owner, String[] arrayOfStrings) throws UnresolvableExpressionException {
		String[] result = new String[arrayOfStrings.length];
		for (int i=0; i<arrayOfStrings.length; i++) {
			result[i] = resolve(owner, arrayOfStrings[i]);
		}
		return result;
	}
	
	public String[] resolveOrSelf(String owner, String[] arrayOfStrings) {
		String[] result = new String[arrayOfStrings.length];
		for (int i=0; i<arrayOfStrings.length; i++) {
			result[i] = resolveOrSelf(owner, arrayOfStrings[i]);
		}
		return result;
	}
	
	public List<String> resolveStringList(String owner, List<String> list) throws UnresolvableExpressionException {
		List<String> l = new ArrayList<String>(list.size());
		for (String s : list) {
			l.add(resolve(owner, s));
		}
		return l;
	}
	
	public Map<String,String> resolve(String owner, Map<String,String> map) throws UnresolvableExpressionException {
		Map<String,String> m = new LinkedHashMap<String,String>(map.size());
		for (String key : map.keySet()) {
			String resolvedKey = resolve(owner, key);
			String resolvedValue = resolve(owner, map.get(key));
			m.put(resolvedKey, resolvedValue);
		}
		return m;
	}
	
	
	public void putAll(Map<String, String> easyBoardObject, List<Map<String,Object>> daoRows, String prefix, Set<String> ignore) {
		// An empty row list leaves the target untouched, and columns in ignore are skipped. A
		// single row keeps bare column names, while several rows get a row suffix, e.g. prefix
		// "r_" and column id over two rows give r_id_0 and r_id_1.
		if (0 == daoRows.size()) {
			return;
		}
		prefix = (null == prefix ? "" : prefix.trim());
		if (1 == daoRows.size()) {
			for (String key : daoRows.get(0).keySet()) {
				if (!ignore.contains(key)) {
					easyBoardObject.put(prefix + key, Objects.toString(daoRows.get(0).get(key), ""));
				}
			}
		}
		else {
			for (int i = 0; i < daoRows.size(); i++) {
				Map<String, Object> row = daoRows.get(i);
				for (String key : row.keySet()) {
					if (!ignore.contains(key)) {
						easyBoardObject.put(prefix + key + "_" + i, Objects.toString(row.get(key), ""));
					}
				}
			}
		}
	}
	
	/**
	 * returns a snapshot of the group by group name and variable name
	 * @param group
	 * @return
	 */
	public Map<String,String> snapshot(Map<String,Map<String,String>> group) {
		// The TreeMap orders entries by the combined "name-key" string.
		Map<String,String> groupPhoto = new TreeMap<String,String>();
		for (String name : group.keySet()) {
			Map<String,String> map = group.get(name);
			for (String key : map.keySet()) {
				String name_key = name + "-" + key;
				groupPhoto.put(name_key, map.get(key));
			}
		}
		return groupPhoto;
	}

	public void storeMaps(String owner, String prefix, Map<String,Map<String,String>> maps) throws UnresolvableExpressionException {
		storeMaps(owner, prefix, maps, false);
	}
	
	public void storeMaps(String owner, String prefix, Map<String,Map<String,String>> maps, boolean withRestore) throws UnresolvableExpressionException {
		if (null == maps) {
			return;
		}
		// With a prefix, the companion variables prefix_rows, prefix_keys and prefix_keyList are
		// written, which is the layout combine reads back. prefix_keys holds the key set's
		// toString. Each map is stored as prefix_key, or under its own key when prefix is empty.
		if (!StringTools.isEmpty(prefix)) {
			putString(owner, prefix + "_rows", "" + maps.size());
			putString(owner, prefix + "_keys", maps.keySet().toString());
			putList(owner, prefix + "_keyList", new ArrayList<String>(maps.keySet()));
		}
		String mapName = null;
		for (String key : maps.keySet()) {
			mapName = (StringTools.isEmpty(prefix) ? key : prefix + "_" + key);
			putMap(owner, mapName, maps.get(key), true, withRestore);
		}
	}
	
	public List<List<String>> resolveListOfStringList(String owner, List<List<String>> listOfStringList) throws UnresolvableExpressionException {
		List<List<String>> result = new ArrayList<List<String>>(listOfStringList.size());
		for (List<String> l : listOfStringList) {
			result.add(resolveStringList(owner, l));
		}
		return result;
	}
	
	/**
	 * Clear all maps and strings of the owner
	 * @param owner
	 */
	public void removeOwner(String owner) {
		mapVars.remove(owner);
		stringVars.remove(owner);
	}

	public String putString(String owner, String key, String value) throws UnresolvableExpressionException {
		// resolve variable expression inside ${}
		String resolvedKey = resolve(owner, key);
		if (StringTools.isEmpty(resolvedKey)) {
			throw new RuntimeException("String variable name is empty or is resolved as empty: " + key);
		}
		// The resolved key, trimmed, is the name stored. An unresolvable key throws.
		key = resolvedKey.trim();
		Sys.tryLoggingJsonString(key, value);
		return stringVars.put(owner, key, value);
	}
	
	public Map<String,String> putMap(String owner, String key, Map<String,String> value) {
		return putMap(owner, key, value, true, false);
	}
	
	public Map<String,String> putMap(String owner, String key, Map<String,String> value, boolean withLogging, boolean withRestore) {
		if (null == key || key.trim().isEmpty()) {
			throw new RuntimeException("Map variable name is empty or is resolved as empty: " + key);
		}
		if (null == value) {
			throw new RuntimeException("Missing map");
		}
		// Maps are stored normalized, and the previous map under the same name is returned.
		value = DataTableTools.normalizedMap(value);
		key = key.trim();
		Map<String, String> previousMap = mapVars.put(owner, key, value); 
		if (withLogging) {
			Sys.tryLoggingJsonString(key, value);
		}
		// With withRestore the map is also written as key.json; a failure there is only logged at
		// debug level.
		if (withRestore) {
			try {
				String jsonString = EasyJson.prettyJson(value);
				Sys.tryOutputFile(key + ".json", jsonString);
			} catch (Exception e) {
				log.debug(e.getMessage());
			}
		}
		return previousMap;
	}
	
	/**
	 * The input, funcOrVarRefExpression, could be function expression or a string variable reference:
	 * 		${now}, ${today}, ${yesterday}, ${tomorrow}
	 * 		${today>days>format}, ${now>offset>format}
	 * 		${random>1}   => * return a random string of 1 digit
	 * 		${cvtDt>text>inPattern>inZone>outPattern>outZone}
	 * 		${cvtDt>text>inPattern>inZone>offset>outPattern>outZone}
	 * 		${lowercase>${a}}
	 * 		${uppercase>${a}}
	 * 		${query>source} => result of the query expression applied to the source
	 * Anything else is reported as unresolvable, so that the caller can treat it as a variable reference.
	 * @param funcOrVarRefExpression
	 * @return
	 * @throws UnresolvableExpressionException 
	 * @throws ExpressionCalculationException 
	 * @throws InvalidExpressionException 
	 */
	private String resolveFunctionExpression(String owner, String funcOrVarRefExpression) throws ExpressionCalculationException, InvalidExpressionException, UnresolvableExpressionException {
		if (null == funcOrVarRefExpression) {
			throw new InvalidExpressionException("Missing expression.");
		}
		switch (funcOrVarRefExpression) {
		case RESERVED_NOW: // ${now}, if there is nothing specified after "now"
			try {
				ZonedDateTime now = ZonedDateTime.now();
				return DateTimeTools.calcFormat(now, 0L, ChronoUnit.DAYS, "MM-dd-yyyy h:mm a");
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_TODAY: // ${today}, if there is nothing specified after "today"
			try {
				return DateTimeTools.mmDdYyyy(); // no time is included
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_YESTERDAY: // ${yesterday}, if there is nothing specified after "yesterday"
			try {
				return DateTimeTools.mmDdYyyyYesterday(); // no time is included
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_TOMORROW: // ${tomorrow}, if there is nothing specified after "tomorrow"
			try {
				return DateTimeTools.mmDdYyyyTomorrow(); // no time is included
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		default:
			// Bare reserved words were handled above. Anything else without ">" is reported
			// unresolvable so the caller can treat it as a variable name.
			if (!funcOrVarRefExpression.contains(PARAM_SEPARATOR)) {
				throw new UnresolvableExpressionException(funcOrVarRefExpression);
			}
		}
		// Only the first ">" splits the function name from its argument, so the argument may
		// contain further separators.
		String[] p = funcOrVarRefExpression.split(PARAM_SEPARATOR, 2);
		ZonedDateTime now = ZonedDateTime.now();
		switch (p[0]) {

		case RESERVED_TODAY: // ${today>days>format} or ${today>format}
			try {
				if (p[1].contains(PARAM_SEPARATOR)) {
					String[] pp = p[1].split(PARAM_SEPARATOR, 2);
					int days = Integer.parseInt(pp[0]);
					return DateTimeTools.calcFormat(now, days, ChronoUnit.DAYS, pp[1]);
				}
				else {
					return DateTimeTools.calcFormat(now, 0, ChronoUnit.DAYS, p[1]);
				}
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_YESTERDAY: // ${yesterday>format}
			try {
				return DateTimeTools.calcFormat(now, -1, ChronoUnit.DAYS, p[1]);
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_TOMORROW: // ${tomorrow>format}
			try {
				return DateTimeTools.calcFormat(now, 1, ChronoUnit.DAYS, p[1]);
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}			
		case RESERVED_NOW: // ${now>offset>format} or ${now>format}
			try {
				if (p[1].contains(PARAM_SEPARATOR)) {
					String[] pp = p[1].split(PARAM_SEPARATOR, 2);
					long seconds = DateTimeTools.toSeconds(pp[0]);
					return DateTimeTools.calcFormat(now, seconds, ChronoUnit.SECONDS, pp[1]);
				}
				else {
					return DateTimeTools.calcFormat(now, 0, ChronoUnit.SECONDS, p[1]);
				}
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_RANDOM: // ${random>length}
			try {
				return StringTools.randomDigits(Integer.parseInt(p[1]));
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_CVT_DT: // ${cvtDt>text>inPattern>inZone>[offset>]outPattern>outZone}
			try {
				// This split has no limit. Five parts mean a plain conversion and six add an
				// offset before reformatting, so no pattern or zone may contain ">".
				String[] pp = p[1].split(PARAM_SEPARATOR);
				if (5 == pp.length) { // cvtDt
					ZonedDateTime zdt = ZonedDateTime.parse(pp[0], DateTimeFormatter.ofPattern(pp[1]).withZone(ZoneId.of(pp[2])));
					return DateTimeFormatter.ofPattern(pp[3]).withZone(ZoneId.of(pp[4])).format(zdt);
				}
				else if (6 == pp.length) { // cvtDt with adjustment
					ZonedDateTime zdt = ZonedDateTime.parse(pp[0], DateTimeFormatter.ofPattern(pp[1]).withZone(ZoneId.of(pp[2])));
					long seconds = DateTimeTools.toSeconds(pp[3]);
					ZonedDateTime newZdt = zdt.plus(seconds, ChronoUnit.SECONDS);
					return DateTimeFormatter.ofPattern(pp[4]).withZone(ZoneId.of(pp[5])).format(newZdt);
				}
				else {
					throw new InvalidExpressionException(p[1]);
				}
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_LOWERCASE: // ${lowercase>a}
			try {
				return p[1].toLowerCase();
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_UPPERCASE: // ${uppercase>a}
			try {
				return p[1].toUpperCase();
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_REMOVE: // ${remove>name} or ${remove>map.key}
			try {
				String removed = null;
				boolean success = false;
				// An index above 0 means the dot is not the first character, so ${remove>map.key}
				// removes one entry. Otherwise, or when the entry is absent, the name is removed
				// as a string variable of the owner, then GLOBAL, then as a map of the owner only.
				// Nothing removed yields "".
				if (p[1].indexOf('.') > 0) {
					String[] p1p = p[1].split("\\.", 2);
					String mapName = p1p[0];
					String key = p1p[1].trim();
					Map<String,String> map = getGlobalMapIfNotMine(owner, mapName);
					if (null != map && map.containsKey(key)) {
						removed = map.remove(key);
						success = true;
					}
				}
				if (!success) {
					removed = removeString(owner, p[1]); // simply remove the variable
					success = (null != removed);
				}
				if (!success) {
					Map<String, String> removedMap = removeMap(owner, p[1]); // simply remove the variable
					if (null != removedMap) {
						success = true;
						removed = EasyJson.prettyJson(removedMap);
					}
				}
				if (!success) {
					return "";
				}
				return removed;
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_EVAL: // ${eval>a is b}
			try {
				return "" + evaluate(owner, p[1]);
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_LIST: // list>separator>items>index or each-expression
			try {
				// quick decision by fixed character ">"
				String[] pp = p[1].split(">");
				if (1 == pp.length) {
					// ${list>a} => (empty string)
					if (StringTools.isEmpty(pp[0])) {
						// ${list>}
						throw new InvalidExpressionException("Invalid 'list' expression: " + p[1]);
					}
					return "";
				}
				else if (2 == pp.length) {
					// ${list>separator>items} => items, each resolved if possible, joined by separator
					String[] ppp = pp[1].split(Pattern.quote(pp[0]));
					String ss = "";
					for (String s : ppp) {
						try {
							ss += innerResolve(owner, s);
						} catch (UnresolvableExpressionException uee) {
							ss += s;
						}
						ss += pp[0];
					}
					return ss.substring(0, ss.length() - pp[0].length());
				}
				else if (3 != pp.length) {
					throw new InvalidExpressionException(p[1]);
				}
				if (StringTools.isEmpty(pp[1])) {
					return pp[1];
				}
				// A value that is not a non-negative number means the third part is an
				// each-expression rather than an index.
				int index = StringTools.parsePositiveInteger(pp[2]);
				if (index < 0) {
					// ${list>separator>items>expression} => each item applied to the expression (%[ ]=${ }, ^=>, @=item), joined by separator
					String[] ppp = pp[1].split(Pattern.quote(pp[0]));
					String eachExpression = pp[2].trim();
					// %[ ], ^ and @ stand for ${ }, > and the item, so the template is not
					// resolved before the list runs. E.g. ${list>,>x,y>%[uppercase^@]} applies
					// ${uppercase>x} and ${uppercase>y} and yields "X,Y" when x and y are not
					// variables. When an item's expression fails, the raw item is kept.
					for (int i = 0; i < EACH_IND.length; i++) {
						eachExpression = eachExpression.replace(EACH_IND[i], VAR_IND[i]);
					}
					eachExpression = eachExpression.replace(PARAM_SEPARATOR_EACH, PARAM_SEPARATOR);
					String ss = "";
					for (String s : ppp) {
						String eachValue = "";
						try {
							eachValue = innerResolve(owner, s);
						} catch (UnresolvableExpressionException uee) {
							eachValue = s;
						}
						String myEachExpression = eachExpression.replace(EACH, eachValue);
						try {
							ss += resolve(owner, myEachExpression);
						} catch (UnresolvableExpressionException uee) {
							ss += s;
						}
						ss += pp[0];
					}
					return ss.substring(0, ss.length() - pp[0].length());
				}
				else {
					// ${list>a>b>0} => the first item in list
					// ${list>a>b>1} => the second item in list
					// ${list>a>b>2} => the third item in list
					String[] ppp = pp[1].split(Pattern.quote(pp[0]));
					try {
						return innerResolve(owner, ppp[index]);
					} catch (UnresolvableExpressionException uee) {
						return ppp[index];
					}
				}
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_PEEL: // ${peel>(${a} is a map)}
			try {
				return StringTools.peel(p[1]);
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_STORE: // ${store>x>aaaaaa}
			try {
				// ${store>x>v} stores v as string variable x and yields v; v may itself contain
				// ">".
				String[] pp = p[1].split(PARAM_SEPARATOR, 2);
				putString(owner, pp[0], pp[1]);
				return pp[1];
			} catch (Exception e) {
				throw new ExpressionCalculationException(e);
			}
		case RESERVED_SEQ: // ${seq>...}
			// The counter is static, so it is shared by every instance and owner, and each
			// resolution consumes one number.
			return "" + (seq++);
		case RESERVED_MAP2DATATABLE:
			// This sits outside the try below, so failing to resolve the argument propagates as
			// unresolvable.
			String mapString = innerResolveOrSelf(owner, p[1].trim());
			try { // check if it is a convertible map
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>) EasyJson.readValue(mapString);
				// The "CONTROL" exceptions only route an empty or unparsable value to the next
				// attempt: JSON first, then DataTableTools.asMap, otherwise the text unchanged.
				// Values are masked by protect before conversion.
				if (null == map || map.size() <= 0) {
					// a convertible map must contain at least one entry
					throw new RuntimeException("CONTROL");
				}
				// if it is a convertible map
				return DataTableTools.mapToDataTableString(protect(map));
			} catch (Exception e) {
				try { // check if the map string is a convertible map-in-string
					Map<String,String> map = DataTableTools.asMap(mapString);
					if (null == map || map.size() <= 0) {
						// a convertible map must contain at least one entry
						throw new RuntimeException("CONTROL");
					}
					return DataTableTools.mapToDataTableString(protect(map));
				} catch (Exception e2) {
					// parameter is not a convertible map
					return mapString;
				}
			}
		default:
			// ${query>source} => result of the query expression applied to the source
			if (2 == p.length) {
				try {
					String queryExpression = resolve(owner, p[0]);
					QueryExpression qe = new QueryExpression(queryExpression);
					String sourceStringOrVar = resolve(owner, p[1]);
					try {
						sourceStringOrVar = innerResolve(owner, sourceStringOrVar);
					} catch (Exception e) {
						// p[1] is not a variable
						// p[1] is likely a literal
					}
					QueryBase q = qe.compile(sourceStringOrVar);
					@SuppressWarnings("unlikely-arg-type")
					Object qResult = q.query(qe.getQuery());
					// A null result, or any exception in this block, leaves the text unresolvable.
					if (null == qResult) { // break switch
						break;
					}
					Map<String, Object> map = null;
					// A list result is inspected through its first element. The map is used only
					// to detect a single "X" column, whose value is returned as plain text; any
					// other result is returned as one-line JSON.
					try {
						map = (Map<String, Object>) qResult;
					}
					catch(Exception e) {
						try {
							map = (Map<String, Object>)((List<Object>) qResult).get(0);
						}
						catch(Exception e2) {
						}
					}
					if (null != map && 1 == map.size() && map.containsKey("X")) {
						return map.get("X").toString();
					}
					return EasyJson.onelineJson(qResult);
				}
				catch(Exception e) {
					log.warn(e.getMessage());
				}
			}
		}
		throw new UnresolvableExpressionException(funcOrVarRefExpression);
	}
	
	private boolean conditionCheck(String owner, String registeredEvaluatorName) {
		IEvaluator evaluator = registeredEvaluators.get(owner, registeredEvaluatorName);
		if (null == evaluator) {
			return false;
		}
		try {
			return evaluator.evaluate();
		} catch (Exception e) {
			return false; // any exception return false
		}
	}
	
	/**
	 * return the string variable of the owner, or from the global scope, or from the configuration; return null if not found
	 * @param owner
	 * @param key
	 * @return
	 */
	public String getGlobalStringIfNotMine(String owner, String key) {
		// Lookup order is the owner, then GLOBAL, then the configuration properties.
		key = key.trim();
		String s = stringVars.get(owner, key);
		if (null == s) {
			s = stringVars.get(OWNER_GLOBAL, key);
			if (null == s) {
				s = conf.getProperty(key, null); // e.g. db.user
			}
		}
		return s;
	}
	
	/**
	 * return the map variable of the owner, or from the global scope; return null if not found
	 * @param owner
	 * @param key
	 * @return
	 */
	public Map<String,String> getGlobalMapIfNotMine(String owner, String key) {
		key = key.trim();
		Map<String,String> map = mapVars.get(owner, key);
		if (null == map) {
			map = mapVars.get(OWNER_GLOBAL, key);
		}
		return map;
	}
	
	public Map<String,Object> getMapAsObjectByString(String owner, String key) {
		Map<String,String> map = getGlobalMapIfNotMine(owner, key);
		if (null == map) {
			return null;
		}
		Map<String,Object> objectByString = new LinkedHashMap<String,Object>(map.size());
		for (String k : map.keySet()) {
			objectByString.put(k, map.get(k));
		}
		return objectByString;
	}
	
	public String jsonMapVars(String owner) {
		Map<String, Map<String, String>> myMapVars = mapVars.getAll(owner);
		if (null == myMapVars || myMapVars.size() <= 0) {
			return "Empty";
		}
		// The TreeMap copy sorts the output; masked copies replace the values only in this copy.
		Map<String,Map<String,String>> vars = new TreeMap<String,Map<String,String>>(myMapVars);
		for (String mapName : vars.keySet()) {
			vars.put(mapName, protect(vars.get(mapName)));
		}
		return EasyJson.prettyJson(vars);
	}

	public String jsonStringVars(String owner) {
		Map<String, String> myStringVars = stringVars.getAll(owner);
		if (null == myStringVars || myStringVars.size() <= 0) {
			return "Empty";
		}
		Map<String, String> map = protect(myStringVars);
		Map<String,String> vars = new TreeMap<String,String>(map);
		return EasyJson.prettyJson(vars);
	}

	/**
	 * Replacing the value of an existing key is not a structural change to a LinkedHashMap, so
	 * putting while iterating its key set is allowed. A key is masked when it contains a protected
	 * name.
	 */
	public Map<String,String> protect(Map<String,String> map) {
		Map<String,String> result = new LinkedHashMap<String,String>(map);
		for (String protectedKey : protectedKeys) {
			for (String key : result.keySet()) {
				if (key.contains(protectedKey.trim())) {
					result.put(key, "******");
				}
			}
		}
		return result;
	}
	
	/**
	 * In the list version the element itself is matched and masked.
	 */
	public List<String> protect(List<String> list) {
		List<String> protectedList = new ArrayList<String>(list);
		for (String protectedKey : protectedKeys) {
			for (int i=0; i<protectedList.size(); i++) {
				String s = protectedList.get(i);
				if (s.contains(protectedKey.trim())) {
					protectedList.set(i, "******");
				}
			}
		}
		return protectedList;
	}
	
	public void mergeMapVars(String owner, Keeper<Map<String, String>> otherMapVars) {
		mapVars.merge(owner, otherMapVars);
	}

	public void mergeStringVars(String owner, Keeper<String> otherStringVars) {
		stringVars.merge(owner, otherStringVars);
	}

	public Set<String> getMapVars(String owner) {
		return mapVars.getAll(owner).keySet();
	}
	
	public boolean containsMap(String owner, String key) {
		return (mapVars.containsKey(owner, key) || mapVars.containsKey(OWNER_GLOBAL, key));
	}
	
	public boolean containsString(String owner, String key) {
		return (stringVars.containsKey(owner, key) || stringVars.containsKey(OWNER_GLOBAL, key));
	}
	
	public synchronized void register(Properties prop) throws UnresolvableExpressionException {
		register(OWNER_GLOBAL, prop);
	}
	
	public synchronized void register(String owner, Properties properties)
			throws UnresolvableExpressionException {
		// A null owner registers into GLOBAL. Each key goes through putString, so an empty or
		// unresolvable name throws and stops the loop part way.
		owner = (null == owner ? OWNER_GLOBAL : owner);
		for (String key : properties.stringPropertyNames()) {
			putString(owner, key, properties.getProperty(key));
		}
	}
	
	public synchronized IEvaluator registerEvaluator(String owner, String name, IEvaluator evaluator) {
		// An empty name or a null evaluator is ignored and null is returned.
		if (StringTools.isEmpty(name) || null == evaluator) {
			return null;
		}
		return registeredEvaluators.put(owner, name, evaluator);
	}
	
	public synchronized IEvaluator unregisterEvaluator(String owner, String name) {
		return registeredEvaluators.remove(owner, name);
	}
	
	/**
	 * This function is to combine multiple rows into a list of variables by prefix.
	 * Row variables are indexed by key names in a separate variable named prefix_keys.
	 * @param owner The owner name.
	 * @param prefix The common prefix for a group of rows.
	 * @return A list of maps, where each map corresponds to one map variable as a row.
	 */
	public synchronized List<Map<String,String>> combine(String owner, String prefix) {
		// 1. find and scan ${prefix}_rows and ${prefix}_keys
		// 2. collect ${prefix}_${key} by order of split(",")
		int rows = 0;
		try {
			// _rows must be numeric
			rows = Integer.parseInt(getGlobalStringIfNotMine(owner, prefix + "_rows"));
		}
		catch(Exception e) {
			log.warn("Missing " + prefix + "_rows");
			// no rows specified ? Maybe a list of columns of one row?
			Map<String, String> map = getGlobalMapIfNotMine(owner, prefix);
			if (null == map) {
				throw new ImmediateAbortException("Missing map var: " + prefix);
			}
			else {
				List<Map<String,String>> maps = new ArrayList<Map<String,String>>(1); // one row
				maps.add(map);
				return maps;
			}
		}
		
		String sKeys = getGlobalStringIfNotMine(owner, prefix + "_keys");
		if (StringTools.isEmpty(sKeys)) {
			throw new ImmediateAbortException("Missing keys: " + prefix + "_keys");
		}
		// storeMaps writes the keys as the key set's toString; the text is peeled before splitting
		// on commas and each key is trimmed. The key count must equal prefix_rows, and a key with
		// no stored map adds a null row.
		sKeys = StringTools.peel(sKeys);
		String[] keys = StringTools.isEmpty(sKeys) ? new String[0] : sKeys.split(",");
		if (rows != keys.length) {
			throw new ImmediateAbortException("Inconsistent number of rows: " + rows + " vs " + sKeys);
		}
		List<Map<String,String>> maps = new ArrayList<Map<String,String>>(rows);
		for (String key : keys) {
			maps.add(getGlobalMapIfNotMine(owner, prefix + "_" + key.trim()));
		}
		return maps;
	}
	
	public void putList(String owner, String listName, List<String> list) throws UnresolvableExpressionException {
		Map<String,String> map = new LinkedHashMap<String,String>(list.size());
		for (int i=0; i<list.size(); i++) {
			// Indices become the keys "0", "1", and so on, and listName_rows records the count.
			map.put(i + "", list.get(i));
		}
		putMap(owner, listName, map);
		putString(owner, listName + "_rows", list.size() + "");
	}
	
	public List<String> getList(String owner, String listName) {
		Map<String,String> map = getGlobalMapIfNotMine(owner, listName);
		if (null == map) {
			return null;
		}
		List<String> list = new ArrayList<String>(map.size());
		// Order follows the stored map's iteration; the keys are not parsed back into indices.
		for (String index : map.keySet()) {
			// index = 0,1,2,3, ...n
			list.add(map.get(index));
		}
		return list;
	}
	
	/**
	 * Remove a map variable of the owner
	 * @param mapVarName name of the map
	 * @return The removed map; null if the map name does not exist
	 */
	public Map<String, String> removeMap(String owner, String mapVarName) {
		// Only the owner's own maps are searched; GLOBAL is untouched.
		Map<String, Map<String, String>> maps = mapVars.getAll(owner);
		if (null != maps) {
			return maps.remove(mapVarName);
		}
		else {
			return null;
		}
	}
	
	public String removeStringForOwner(String owner, String stringVarName) {
		Map<String, String> strings = stringVars.getAll(owner);
		if (null != strings) {
			return strings.remove(stringVarName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Remove a string variable of the owner, or from the global scope if the owner does not have it
	 * @param stringVarName
	 * @return
	 */
	public String removeString(String owner, String stringVarName) {
		String removed = stringVars.remove(owner, stringVarName);
		if (null == removed) {
			removed = stringVars.remove(OWNER_GLOBAL, stringVarName);
		}
		return removed;
	}
	
	/**
	 * Remove string variables and map variables of the owner that match the regular expression.
	 * @param regex
	 */
	public void removeAll(String owner, String regex) {
		stringVars.removeAll(owner, regex);
		mapVars.removeAll(owner, regex);
	}
	
	public String getOutputPath() {
		// An unset or empty output path falls back to Sys.dir().
		if (StringTools.isEmpty(outputPath)) {
			return Sys.dir();
		}
		else {
			return outputPath;
		}
	}
	
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setProtectedKeys(String[] protectedKeys) {
		this.protectedKeys = protectedKeys;
	}

	public String[] getProtectedKeys() {
		return this.protectedKeys;
	}

	public void clone(String ownerFrom, String ownerTo) {
		stringVars.merge(ownerTo, ownerFrom);
		mapVars.merge(ownerTo, ownerFrom);
	}
	
	/**
	 * Resolve the first variable or function expression found in the text.
	 * @param owner
	 * @param textMixedWithExpressions
	 * @param stringVarPattern
	 * @param mapVarPattern
	 * @return
	 * @throws UnresolvableExpressionException
	 */
	private String resolveFirstExpressionByVarPatterns(String owner, String textMixedWithExpressions, 
			Pattern stringVarPattern, Pattern mapVarPattern) throws UnresolvableExpressionException {
		List<String> protectedKeyList = Arrays.asList(protectedKeys);
		// 1. find function or string var
		Matcher matcher = stringVarPattern.matcher(textMixedWithExpressions);
		if (matcher.find()) {
			String stringVarName = matcher.group(2); // [1] ${something} [2] something
			if (StringTools.isEmpty(stringVarName)) {
				return matcher.replaceFirst(""); // an empty ${} resolves to ""
			}
			// This is an exact-name check, unlike protect, which masks any key that merely
			// contains a protected name.
			if (protectedKeyList.contains(stringVarName)) {
				throw new ImmediateAbortException("Not able to resolve protected key: " + stringVarName);
			}
			
			String value = null;
			try {
				// 1 1. a function expression
				value = resolveFunctionExpression(owner, stringVarName);
			} catch (UnresolvableExpressionException | ExpressionCalculationException e) {
				// 1 2. or a string variable
				value = getGlobalStringIfNotMine(owner, stringVarName);
			} catch (InvalidExpressionException e) {
				throw new ImmediateAbortException(e);
			}
			// Matcher.replaceFirst treats $ and \ in the replacement as group references and
			// escapes. Both are swapped for placeholders and restored afterwards so the value
			// stays literal, e.g. a Windows path.
			if (null != value) {
				// replace one occurrence of stringVarName by stringVarValue
				return matcher.replaceFirst(value
						.replace("$", "_DOLLAR_")
						.replace("\\", "_SLASH_") // win path
						)
						.replace("_DOLLAR_", "$")
						.replace("_SLASH_", "\\"); 
			}
		}
		// 2. find isolated map with real key name
		matcher = mapVarPattern.matcher(textMixedWithExpressions);
		if (matcher.find()) {
			String mapVarName = matcher.group(2); // [1] ${something} [2] something
			Map<String,String> map = getGlobalMapIfNotMine(owner, mapVarName);
			if (null == map) {
				throw new UnresolvableExpressionException("Undefined map variable: " + mapVarName + " in expression " + textMixedWithExpressions);
			}
			// The map name stops at the first dot and the key keeps the rest, so ${a.b.c} reads
			// key "b.c" of map a. A missing map is unresolvable, but a missing key yields an empty
			// string.
			String key = matcher.group(3).trim();
			String value = map.get(key);
			if (null == value) {
				value = "";
			}
			// replace stringVarName by stringVarValue
			return matcher.replaceFirst(value
					.replace("$", "_DOLLAR_") // treat $ as a literal string
					.replace("\\", "_SLASH_") // win path
					)
					.replace("_DOLLAR_", "$")
					.replace("_SLASH_", "\\"); 
		}

		// make the last try to match the whole expression as a map variable
		matcher = stringVarPattern.matcher(textMixedWithExpressions);
		if (matcher.find()) {
			String mapVarName = matcher.group(2);
			Map<String, String> map = getGlobalMapIfNotMine(owner, mapVarName);
			if (null != map) {
				// A bare ${name} naming a map is replaced by the whole map written as one-line
				// JSON.
				String value = EasyJson.onelineJsonWithSpace(map);
				// replace stringVarName by stringVarValue
				return matcher.replaceFirst(value
						.replace("$", "_DOLLAR_") // treat $ as a literal string
						.replace("\\", "_SLASH_") // win path
						)
						.replace("_DOLLAR_", "$")
						.replace("_SLASH_", "\\"); 
			}
		}
		
		// Text with no ${...} left is returned unchanged, which is what ends the fixed-point loop
		// in resolve.
		if (!stringVarPattern.matcher(textMixedWithExpressions).find() // does NOT contain string var expression(s), and
				&& !mapVarPattern.matcher(textMixedWithExpressions).find() // does NOT contain map var expression(s)
				) {
			return textMixedWithExpressions;
		}
		throw new UnresolvableExpressionException(textMixedWithExpressions);
	}

	private String resolveOne(String owner, String textMixedWithExpressions) throws UnresolvableExpressionException {
		return resolveFirstExpressionByVarPatterns(owner, textMixedWithExpressions, PATTERN_STRING_VAR, PATTERN_MAP_VAR);
	}
}
