package com.sun.sgd.directoryservices.search;

import com.sun.sgd.directoryservices.common.HexCharacterEscaper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * Information structure for internal use while parsing a search filter.
 */
class ParseInfo {

    // Current working search expression
    String expression;

    // Working length of the expression
    int exprlength = 0;

    // Values to use as placeholder replacements
    Object[] substitutions = null;

    // Current position in the expression
    int position = 0;

    // All required attributes in the expression
    AbstractCollection<String> requiredAttributes = new ArrayList<String>();
    boolean dnflag = false;

    // Current factor attributes
    Object nextValue = null;
    String nextAttribute = null;
    String nextMatchingRule = null;
    boolean nextDNFlag = false;
    String nextInitialString = null;
    String nextFinalString = null;
    Vector nextMiddleStrings = new Vector();

    // Create a parsing data structure
    public ParseInfo(String expr) {
	expression = expr;
	exprlength = expr.length();
    }

    // Create a parsing data structure, including substitution data
    public ParseInfo(String expr, Object[] substitutions) {
	this(expr);
	this.substitutions = substitutions;
    }

    // Is there more to parse ?
    public boolean hasMore() {
	// exprlength is fixed at construction, so this agrees with peekChar only while expression is
	// not replaced.
	return (position < exprlength);
    }

    // Read the next character, but do not advance the pointer
    public char peekChar() throws NamingException {
	if (position < expression.length()) {
	    return expression.charAt(position);
	}
	throw new InvalidSearchFilterException("Unexpected end of expression");
    }

    // Read the next character, and advance the pointer
    public char readChar() throws NamingException {
	if (!hasMore()) {
	    throw new InvalidSearchFilterException("Unexpected end of expression");
	}
	char c = peekChar();
	position++;
	return c;
    }

    /**
     * The character is consumed even when it is rejected.
     */
    public char readChar(String valid) throws NamingException {
	char c = readChar();
	if (valid.indexOf(c) < 0) {
	    throw new InvalidSearchFilterException("Expected one of '" +
		valid + "', but found " + c);
	} else {
	    return c;
	}
    }

    // Get the part of the expression that has not yet been read
    public String getRemaining() {
	return expression.substring(position);
    }

    // Get the attributes used in this query
    public String[] getAttributes() {
	// Returns null, not an empty array, when no attribute was seen.
	if (requiredAttributes.size() == 0) {
	    return null;
	} else {
	    String[] attributes = new String[requiredAttributes.size()];
	    requiredAttributes.toArray(attributes);
	    return attributes;
	}
    }

    // Was a DN qualifier used in this query ?
    public boolean getDNFlag() {
	return dnflag;
    }

    // Factor data accessors
    public Object getNextValue() {
	return nextValue;
    }

    public String getNextAttribute() {
	return nextAttribute;
    }

    public String getNextMatchingRule() {
	return nextMatchingRule;
    }

    public boolean getNextDNFlag() {
	return nextDNFlag;
    }

    public String getNextInitialString() {
	return nextInitialString;
    }

    public String getNextFinalString() {
	return nextFinalString;
    }

    /**
     * The same Vector is cleared by the next readMatch, so callers must copy it to keep its
     * contents.
     */
    public Vector getNextMiddleStrings() {
	return nextMiddleStrings;
    }

    /**
     * Read the next factor into the appropriate data slots, and advance the
     * seek pointer to the next factor. Returns a constant that denotes
     * the type of the next factor.
     */
    public int readMatch() throws NamingException {
	int matchtype;
	int strl = 0;
	int starIndex = -1;
	int lastStarIndex = -1;
	int endex;
	int colon;
	String mrEx;
	String dnEx;
	String initial;
	String finalStr;

	// Reset so that nothing from the previous factor carries over into this one.
	nextAttribute = null;
	nextMatchingRule = null;
	nextDNFlag = false;
	nextValue = null;
	nextInitialString = null;
	nextFinalString = null;
	nextMiddleStrings.removeAllElements();
	// Find the terminator of this factor
	endex = expression.indexOf('=', position);
	// Fails both when no '=' remains (-1) and when '=' sits at the current position, which would
	// leave an empty left side.
	if (endex < (position + 1)) {
	    throw new InvalidSearchFilterException("No '=' found in remaining string");
	}
	// The value ends at the first ')' after '=', so it cannot itself contain a bare ')'.
	strl = expression.indexOf(')', endex + 1);
	if (strl < 0) {
	    throw new InvalidSearchFilterException("No ')' found in remaining string");
	}
	// Parse the right side of the factor
	String val = expression.substring(endex + 1, strl);
	// Find the stars in substring matches
	starIndex = val.indexOf('*');
	lastStarIndex = val.lastIndexOf('*');
	// Parse the left side of the factor
	switch (expression.charAt(--endex)) {
	    case '<':
		// '<='
		matchtype = Filter.OP_LE;
	    break;

	    case ':':
		// Matching rule and/or DN matching
		matchtype = Filter.OP_EXTENDED;
		nextMatchingRule = "";
		// Parts are read right to left, e.g. "cn:dn:rule:=x" yields the rule first and then "dn".
		// A colon before position belongs to an earlier factor.
		colon = expression.lastIndexOf(':', endex - 1);
		if (colon < position) {
		    // Nothing but the ':=' itself
		    break;
		}
		mrEx = expression.substring(colon + 1, endex);
		endex = colon;
		mrEx = doSubstitutions(mrEx).toString().trim();
		if (mrEx.equals("dn")) {
		    // 'dn'
		    nextDNFlag = true;
		    /* make specifically a DN matching search */
		    if ((position >= endex) && ((!val.equals("*"))
			&& (val.indexOf('*') >= 0))) {
			// Applies only when nothing precedes ":dn:=" and the value holds a star but is not
			// just "*".
			nextMatchingRule = "1.3.6.1.4.1.1466.115.121.1.58";
		    }
		    break;
		}
		// A matching rule
		nextMatchingRule = mrEx;
		// Parse for the 'dn' keyword before the matching rule
		colon = expression.lastIndexOf(':', endex - 1);
		if (colon < position) {
		    break;
		}
		dnEx = expression.substring(colon + 1, endex);
		endex = colon;
		dnEx = doSubstitutions(dnEx).toString().trim();
		if (!dnEx.equals("dn")) {
		    throw new InvalidSearchFilterException("Expected 'dn', but found " + dnEx);
		}
		nextDNFlag = true;
	    break;

	    case '~':
		// '~='
		matchtype = Filter.OP_APPROX;
	    break;

	    case '>':
		// '>='
		matchtype = Filter.OP_GE;
	    break;

	    default:
		// Plain equality has no operator character, so stepping back onto '=' keeps the last
		// attribute character inside the attribute name.
		endex++;
		if (val.equals("*")) {
		    matchtype = Filter.OP_PRESENCE;
		} else if (starIndex < 0) {
		    matchtype = Filter.OP_EQUAL;
		} else {
		    matchtype = Filter.OP_SUBSTRING;
		}
	    break;
	}
	// Example: "ab*cd*ef" gives initial "ab", middles ["cd"] and final "ef", each lowercased after
	// substitution. A lone "*" gives two empty strings and no middles.
	if (starIndex >= 0) {
	    initial = val.substring(0, starIndex);
	    finalStr = val.substring(lastStarIndex + 1);
	    // Parse the initial and final substrings, as required
	    nextInitialString = doSubstitutions(initial).toString().toLowerCase();
	    nextFinalString = doSubstitutions(finalStr).toString().toLowerCase();
	    int i = starIndex;
	    while (i < lastStarIndex) {
		int ii = val.indexOf('*', i + 1);
		nextMiddleStrings.addElement(doSubstitutions(val.substring(i + 1, ii)).toString().toLowerCase());
		i = ii;
	    }
	}
	nextAttribute = expression.substring(position, endex);
	nextAttribute = doSubstitutions(nextAttribute).toString().trim();
	if (nextAttribute.length() > 0) {
	    addNeededAttribute(nextAttribute);
	} else if (nextMatchingRule == null || nextMatchingRule.length() == 0) {
	    throw new InvalidSearchFilterException("No attribute or matching rule specified.");
	}
	// dnflag accumulates over every factor read so far.
	dnflag = (dnflag | nextDNFlag);
	// The value keeps its stars and case. Only the substring parts are lowercased.
	nextValue = doSubstitutions(val);
	position = strl + 1;

	return matchtype;
    }

    // Internal statistics updater
    void addNeededAttribute(String attr) {
	// Keeps first-seen order. Duplicates are compared case-sensitively, so "CN" and "cn" are both
	// kept.
	if (!requiredAttributes.contains(attr)) {
	    requiredAttributes.add(attr);
	}
    }

    // Get the numbered substitution value
    Object getSubstitution(int repl) {
	return substitutions[repl];
    }

    // Check and/or perform any substitutions that are necessary
    Object doSubstitutions(String value) throws NamingException {
	// A placeholder must be the whole value: "{0}" returns substitutions[0] as an object, while
	// "a{0}" is only unescaped.
	if ((substitutions == null) && (value.indexOf('\\') < 0)) {
	    // Easy way out
	    return value;
	} else if ((substitutions != null) && (value.length() > 0) && (value.charAt(0) == '{') && (value.charAt(value.length() - 1) == '}')) {
	    // Substitution(s) required
	    try {
		Integer index = Integer.parseInt(value.substring(1, value.length() - 1));
		return getSubstitution(index);
	    } catch (NumberFormatException nuffin) {
		throw new InvalidSearchFilterException("Bad placeholder value: " + value);
	    }
	} else {
	    if (value.indexOf('\\') >= 0) {
		// Character escapes, maybe
		return HexCharacterEscaper.CHARACTER_ESCAPER.unescape(value);
	    }
	}
	return value;
    }

    @Override
    public String toString() {
	StringBuilder result = new StringBuilder();

	result.append(expression);
	for (int i = 0; ((substitutions != null) && (i < substitutions.length)); i++) {
	    result.append(" ").append(substitutions[i]);
	}
	return result.toString();
    }
}
