package com.sun.sgd.directoryservices.search;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * This subclass of Filter implements evaluating the Filter against a set of
 * attribute values.
 * In addition to the default behaviour, additional support is added to allow
 * case-insensitive terminals to be used.
 * Evaluation results are 1 (true), 2 (false) and 3 (undefined).
 * 
 */
public class EvalFilter extends Filter implements IEvalFilterNode
{
	
    /**
     * Instantiate a new EvalFilter.
     * @param filter the filter string to evaluate with
     */
    public EvalFilter(String filter) throws NamingException
    {
        super(filter);
    }
/**
 * Instantiate a new EvalFilter.
 * @param filter the filter serach string.
 * @param args the arguments as passed to a directory context search
 * @throws NamingException for any NamingException
 */
    public EvalFilter(String filter, Object[] args) throws NamingException
    {
        super(filter, args);
    }
/**
 * Instantiate a new EvalFilter.
 * The search matches if all the attributes in the supplied attributes match.
 * @param match the set of attributes to act as an AND filter
 * @throws NamingException for any NamingException
 */
    public EvalFilter(Attributes match) throws NamingException
    {
        // A null attribute set is treated as empty, and an EvalAnd over no attributes always
        // yields 1, so such a filter matches every entry.
        node =
            new EvalAnd(
            match == null ? new BasicAttributes() : match);
    }
    /**
     * Evaluates the filter against a set of attributes.
     */
    public final boolean evaluate(
        String[] normalisedComps,
        boolean isNormalised,
        Attributes match)
        throws javax.naming.NamingException
    {
        // Only 1 counts as a match; both 2 (false) and 3 (undefined) give false.
        return evaluateThreeState(normalisedComps, isNormalised, match) == 1;
    }
    /**
     * Evaluates the filter against a set of attributes.
     */
    public final int evaluateThreeState(
        String[] normalisedComps,
        boolean isNormalised,
        Attributes match)
        throws javax.naming.NamingException
    {
     return ((IEvalFilterNode) node).evaluateThreeState(
            normalisedComps,
            isNormalised,
            match);
    }
    /**
     * Creates a new EvalInit node.
     */
    protected IFilterNode newInitialNode() throws NamingException
    {
        return new EvalInit();
    }
    /**
     * Creates a new Filter Node.
     */
    protected IFilterNode newItem(int filterType)
        throws NamingException
    {
        // Each filter type code maps to its evaluating node as below. An unrecognised code yields
        // null.
        IFilterNode child;
        switch (filterType)
        {
            case OP_LOGICAL_AND :
                child = new EvalAnd();
                break;
            case OP_LOGICAL_OR :
                child = new EvalOr();
                break;
            case OP_LOGICAL_NOT :
                child = new EvalNot();
                break;
            case OP_APPROX :
                child = new EvalApprox();
                break;
            case OP_EQUAL :
                child = new EvalEquality();
                break;
            case OP_GE :
                child = new EvalGreaterThan();
                break;
            case OP_LE :
                child = new EvalLessThan();
                break;
            case OP_PRESENCE :
                child = new EvalPresence();
                break;
            case OP_SUBSTRING :
                child = new EvalSubstring();
                break;
            case OP_EXTENDED :
                child = new EvalExtended();
                break;
            default :
                child = null;
        }
        return child;
    }

	/** Filter String Approximation Object */
    protected StringApproximator approximator = defaultApprox;

    /**
     * The default (case-insensitive) string approximator.
     */
    public static final StringApproximator defaultApprox =
        		new StringApproximator()
        {
            // The default approximator lowercases both the filter value and the compared string,
            // so an approximate match is a case-insensitive equality: "Fred" matches "FRED" but
            // not "Freddy".
            public Object tokeniseString(String attributeName, String value)
            {
                return value.toLowerCase();
            }
            public boolean compare(String attributeName, Object token,
                                   String comparison)
            {
                return ((String) token).equals(comparison.toLowerCase());
            }
        };
/**
 * Sets the StringApproximator object to be used to perform approximate string comparisons
 * @param approximator the new StringApproximator
 */
    public void setStringApproximator(StringApproximator approximator)
    {
        // EvalApprox nodes cache their token on first evaluation, so a new approximator set
        // afterwards is not used to retokenise those values. The approximator must be non-null,
        // because compareStringApprox calls it directly.
        this.approximator = approximator;
    }
/**
 * Perform a string comparison.
 * @param attributeName the name of the attribute being compared
 * @param token the pre-tokenised form of the filter string
 * @param comparison the string to compare the pre-tokenised form with
 * @return true if token and comparison string equal
 */
    public boolean compareStringApprox(
       String attributeName,
        Object token,
        String comparison)
    {
        return approximator.compare(attributeName, token, comparison);
    }


    /**
      Shortcut recursive evaluation using three-state logic.
    */
    int evaluateThreeState(
        String[] normalisedComps,
        boolean isNormalised,
        Attributes match,
        IEvalFilterNode node,
        int defaultState,
        int terminalState)
        throws javax.naming.NamingException
    {
        // Generic AND/OR fold over the operands. It returns terminalState as soon as any operand
        // yields it; otherwise it returns 3 if any operand was undefined, else defaultState. For
        // AND (default 1, terminal 2): results (1, 3, 1) give 3 and (3, 2) give 2. For OR (default
        // 2, terminal 1): (2, 3) gives 3. With no operands the result is defaultState.
        int ret = defaultState;
        Vector filters = node.getLogicalOperands();
        for (int i = 0; i < filters.size(); i++)
        {
            int res =
                ((IEvalFilterNode) filters.elementAt(i)).evaluateThreeState(
                    normalisedComps,
                    isNormalised,
                    match);
            if (res == terminalState)
            {
                ret = terminalState;
                break;
            }
            if (res == 3)
            {
                ret = 3;
            }
        }
        return ret;
    }
	/**
	 * The initial node for an evaluatable search filter.
	 */
    public class EvalInit extends Einit implements IEvalFilterNode
    {
		/**
		 * constructor - this just passes this to the base Einit.
		 */
        public EvalInit() throws NamingException
        {
            super();
        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            // The initial node combines its operands like an AND.
            return EvalFilter.this.evaluateThreeState(
                normalisedComps,
                isNormalised,
                match,
                this,
                1,
                2);
        }
    }

    /**
     * filter node for an 'AND' search filter.
     */
    public class EvalAnd extends Eand implements IEvalFilterNode
    {
        boolean alwaysTrue;
/**
 * Creates a new And filter node.
 * @throws NamingException
 */
        public EvalAnd() throws NamingException
        {
            super();
        }
/**
 * Creates a new EvalAnd with the supplied attribute set.
 * @param match the attributes to match against.
 * @throws NamingException if there is a naming problem.
 */
        public EvalAnd(Attributes match) throws NamingException
        {
            super(match);
            initEquivalenceItems(match);
            // An empty attribute set makes this node yield 1 without consulting any operand.
            alwaysTrue = match.size() == 0;
        }

		/**
		 * Collects all the attributes that are equivalent, and returns a node
		 * that
		 * tests for the correct values in those attributes.
		 * @param list the Attributes
		 */
        protected void initEquivalenceItems(Attributes list)
            throws NamingException
        {
        	// Only delegate when the enclosing filter is available.
        	if(EvalFilter.this != null)
            super.initEquivalenceItems(list);
        }

		/**
		 * Creates a new equivalence item, and adds it to the List of children
		 */
        protected IFilterNode newEquivalenceItem(
            String attribute_id,
            Object attribute_val)
        {
            // Equivalence items built from an attribute set always use equality nodes.
            return new EvalEquality(attribute_id, attribute_val);
        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            if (alwaysTrue)
                return 1;
            return EvalFilter.this.evaluateThreeState(
                normalisedComps,
                isNormalised,
                match,
                this,
                1,
                2);
        }
    }
    /**
     * filter node for an Or search.
     */
    public class EvalOr extends Filter.Eor implements IEvalFilterNode
    {
		/**
		 * simple constructor.
		 */
        public EvalOr() throws NamingException
        {
            super();
        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            // Any operand yielding 1 makes the OR 1; it is 2 only if every operand yields 2.
            return EvalFilter.this.evaluateThreeState(
                normalisedComps,
                isNormalised,
                match,
                this,
                2,
                1);
        }

    }

    /**
     * filter node for an 'Not' search.
     */
    public class EvalNot extends Filter.Enot implements IEvalFilterNode
    {
		/**
		 * simple constructor.
		 */
        public EvalNot() throws NamingException
        {
            super();

        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            // Only the first operand is read, and an empty operand list makes firstElement throw
            // NoSuchElementException. Undefined stays undefined under negation.
            switch (((IEvalFilterNode) getLogicalOperands().firstElement())
                .evaluateThreeState(normalisedComps, isNormalised, match))
            {
                case 1 :
                    return 2;
                case 2 :
                    return 1;
                default :
                    return 3;
            }
        }
    }

    /**
     * filter node for an 'Presence' search.
     */
    public class EvalPresence
        extends Filter.Eitem
        implements IEvalFilterNode
    {
		/**
		 * simple constructor.
		 */
        public EvalPresence()
        {
            super(OP_PRESENCE);
        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
        {
            // Only the attribute's existence in the set is checked, so an attribute with no values
            // still counts as present.
            Attribute attr = match.get(getComparisonIdentifier());
            if (null != attr)
            {
                return 1;
            }
            return 2;
        }
    }
/**
 * filter node for an 'Equality' search.
 */
    public class EvalEquality
        extends Filter.Eitem
        implements IEvalFilterNode
    {

		/**
		 * simple constructor.
		 */
        public EvalEquality()
        {
            super(OP_EQUAL);
        }

        public EvalEquality(String attribute_id, Object attribute_val)
        {
            super(OP_EQUAL, attribute_id, attribute_val);
        }

        public final int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
        {
            // An absent attribute or one with no values gives 2, never 3.
            Attribute attr = match.get(getComparisonIdentifier());
            if (attr == null)
                return 2;
            if (attr.size() == 0)
                return 2;
            if (attr.contains(getComparisonValue()))
                return 1;
            // A numeric filter value also matches its string form, so the value 5 matches an
            // attribute holding "5".
            if (getComparisonValue() instanceof Number)
            { // Try a string match
                if (attr.contains(getComparisonString()))
                    return 1;
            }
            return 2;
        }
    }
    /**
     * Implementation of a filter item evaluator, based on individual values.
     */
    public abstract class EvalItem
        extends Filter.Eitem
        implements IEvalFilterNode
    {
		/**
		 * simple constructor.
		 */
        public EvalItem(int filterType)
        {
            super(filterType);
        }
/**
Notional method to evaluate a comparison against a value.
@param val value (binary or string) that the filter item is being compared to
@return true if the value satisfies the filter
 */
        protected abstract boolean evaluateValue(Object val);
/**
base case insensitive string comparison
@param val value of the attribute named by the filter item
@return true if the value satisfies the filter
 */
        protected final boolean evaluateStringCaseless(Object val)
        {
            // Both helpers call val.toString, so val must be non-null.
            return super.getComparisonString().equalsIgnoreCase(
                val.toString());
        }
	/**
		base case sensitive string comparison
		@param val value of the attribute named by the filter item
		@return true if the value satisfies the filter
	 */
         protected final boolean evaluateStringEquality(Object val)
        {
            return super.getComparisonString().equals(val.toString());
        }
/**
base substring comparison
@return true if the initial, middle and final substrings are matched
@return false if the substrings were not found in order
 */
        protected final boolean evaluateSubstringMatch(Object val)
        {
            int pos;
            String[] sub_middle;
            // For example, with initial "ab", middle {"c"} and final "e", the value "abxcye"
            // passes: it starts with "ab", "c" is found at index 3 when searching from index 2,
            // and it ends with "e".
            String val_string = val.toString().toLowerCase();

            // initial is neccesary only if present
            if (!val_string.startsWith(super.getComparisonInitialString()))
                return false;

            // final is necessary only if present
            if (!val_string.endsWith(super.getComparisonFinalString()))
                return false;

            // middle strings are searched for after the initial string and before the final one
            pos = super.getComparisonInitialString().length();
            int end = val_string.length() - super.getComparisonFinalString().length();
            if (end < pos)
                return false;
            sub_middle = super.getComparisonMiddleStrings();
            // middle are necessary only if present
            for (int i = 0; i < sub_middle.length; i++)
            {
                // Each middle string must appear after the end of the previous match, so the
                // middle strings are matched in order and never overlap.
                int found = val_string.indexOf(sub_middle[i], pos);
                pos = found + sub_middle[i].length();
                if (found < 0 || pos > end)
                    return false;
            }
            return true;
        }

        /**
        implicit filters attempt to match the whole RDN against the whole DN
        if just a string value is specifed and plain RDN matching if a comparison identifier
        is specified.

        (attr = comparison-string)

        For example CN=fred would match 'CN=fred' in a DN. It would
        also match 'ou=spod, cn=fred' since the 'cn=fred' works causing this to
        return true.
        Matches are case insensitive.

         */
        protected final boolean evaluateImplicitMatch(Object val)
        {
            String val_string = val.toString().toLowerCase();
            String identifier = super.getComparisonIdentifier();
            String value_string = super.getComparisonString();
            boolean pass = false;

            // A case-insensitive match of the whole value passes at once. The per-RDN search below
            // runs only when that fails and EvalFilter.this.pi.dnflag is true.
            if (value_string.equalsIgnoreCase(val_string))
            {
                pass = true;
            }

            if (!pass && EvalFilter.this.pi.dnflag)
            {
                // otherwise try parse the val_string with the rule
                //<id> + '=' + value_string, but strip spaces

                String[] dn = val_string.split(",");
                // Each comma-separated piece is trimmed before matching. For example, "ou=spod,
                // cn=fred" gives "ou=spod" and "cn=fred", and identifier "cn" with value "fred"
                // matches the second piece.
                for (int i = 0; i < dn.length; i++)
                {
                    String str = dn[i].trim();
                    String[] rdn = str.split("=");
                    // With identifier "*", any RDN whose text ends in "=" plus the value matches,
                    // whatever its attribute name is.
                    if (identifier.equals("*"))
                    {
                        if (str.toLowerCase().endsWith(
                            "="
                                + value_string.toLowerCase()))
                        {
                            return true;
                        }
                    }
                    else if (
                        rdn[0].equalsIgnoreCase(identifier)
                            && value_string.contains("*"))
                    {
                        // A value containing "*" is matched as a substring pattern against the RDN
                        // value only, not the whole RDN.
                        pass = evaluateSubstringMatch(rdn[1]);
                        if (pass)
                            return pass;
                    }
                    else
                    {
                        if (str.equalsIgnoreCase(
                            identifier + "=" + value_string))
                        {
                            return true;
                        }
                    }
                }
            }
            return pass;

        }


/**
Determine if the filter item matches the supplied attribute set.
@param normalisedComps the DN components
@param isNormalised whether the DN components are normalised
@param match the target attribute set

@return TRUE if the target attribute set matches the filter item,
        FALSE otherwise.
 */
        public int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            // Identifier "*" scans every value of every attribute and returns 1 at the first value
            // that satisfies evaluateValue. Item nodes never return 3.
            if (getComparisonIdentifier().equals("*"))
            {
                NamingEnumeration attrs = match.getAll();
                while (attrs.hasMore())
                {
                    NamingEnumeration vals =
                        ((Attribute) attrs.next()).getAll();
                    while (vals.hasMore())
                    {
                        if (evaluateValue(vals.next()))
                        {
                            return 1;
                        }
                    }
                }
                return 2;
            }
            else
            // Named attribute
            {
                // A named attribute that is absent or has no values gives 2.
                Attribute attr = match.get(getComparisonIdentifier());
                if (attr == null)
                    return 2;
                if (attr.size() == 0)
                    return 2;
                NamingEnumeration vals = attr.getAll();
                while (vals.hasMore())
                    if (evaluateValue(vals.next()))
                        return 1;
                return 2;
            }
        }
    }
    /**
     * filter node for an ordered search.
     */
    public abstract class EvalOrdering extends EvalItem
    {
		/**
		 * boolean to flag if this is using numeric values.
		 */
        boolean number_filter;
		/**
		 * if this is a numeric search then this is the number to use.
		 */
        long number;
		/**
		 * base constructor for this type. 
		 * If the 'value' is a number then a numeric comparison will be
		 * done.
		 */
        public EvalOrdering(int filterType)
        {
            super(filterType);
            // The assignment inside the condition records whether the filter value is a Number.
            // Only then is number set, and longValue drops any fractional part.
            if (number_filter =
                (getComparisonValue() instanceof Number))
            {
                number = ((Number) getComparisonValue()).longValue();
            }

        }
    }
	/**
	 * an evaluator for 'less than' comparisons.
	 */
    public class EvalLessThan extends EvalOrdering
    {
		/**
		 * constructor which base sets the ordering identifier
		 * to less than.
		 */
        public EvalLessThan()
        {
            super(OP_LE);
        }

        protected boolean evaluateValue(Object val)
        {
            // Both bounds are inclusive. A numeric comparison is used only when both the filter
            // value and the attribute value are Numbers; otherwise string order applies, so with
            // filter value "9" the string "10" passes.
            if (number_filter && val instanceof Number)
                return ((Number) val).longValue() <= number;
            return getComparisonString().compareTo(val.toString()) >= 0;
        }
    }
	/**
	 * an evaluator for 'Greater than' comparisons.
	 */
    public class EvalGreaterThan extends EvalOrdering
    {
		/**
		 * constructor base sets the ordering type to 'greater than'.
		 */
        public EvalGreaterThan()
        {
            super(OP_GE);
        }

        protected boolean evaluateValue(Object val)
        {
            // This mirrors less-than: it passes when the attribute value is greater than or equal
            // to the filter value, numerically or by string order.
            if (number_filter && val instanceof Number)
                return ((Number) val).longValue() >= number;
            return getComparisonString().compareTo(val.toString()) <= 0;
        }
    }

   /**
     * filter node for an 'Approx' search.
     */
    public class EvalApprox
        extends EvalItem
        implements IEvalFilterNode
    {
        Object value_token;

		/**
		 * simple constructor.
		 */
        public EvalApprox()
        {
            super(OP_APPROX);
        }

        public int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {
            // The token is computed once, on first evaluation, with the approximator in use at
            // that moment, and it is then reused.
            if (value_token == null)
                value_token =
                    approximator.tokeniseString(
                        getComparisonIdentifier(),
                        getComparisonString());
            return super.evaluateThreeState(
                normalisedComps,
                isNormalised,
                match);
        }

        protected boolean evaluateValue(Object val)
        {
            return compareStringApprox(
                getComparisonIdentifier(),
                value_token,
                val.toString());
        }
    }

    /**
     * filter node for a substring search.
     */
    public class EvalSubstring
        extends EvalItem
        implements IEvalFilterNode
    {
        public EvalSubstring()
        {
            super(OP_SUBSTRING);
        }

        protected boolean evaluateValue(Object val)
        {
            return evaluateSubstringMatch(val);
        }
    }

 /**
     * filter node for an extended search.
     * This handles 3 different types of match:-
     * 1. match if there exists one of the specified values that matches
     *    in a named attribute using a specified matching rule.
     * 2. match on DN-like match rule against the DN components of a name.
     * 3. match if there exists a specified text string anywhere in the entry.
     */
    public class EvalExtended extends EvalItem
    {
		/**
		 * flag set if this is a dn match.
		 */
        boolean dnMatch;
		/**
		 * flag set if this is a case caseless match.
		 */
        boolean caseIgnoreMatch;
		/**
		 * flag set if this is a case case insensitive substring match.
		 */
        boolean caseIgnoreSubstringMatch;
		/**
		 * flag set if this is a implicit type match (like implicit default search).
		 */
        boolean implicitMatch;
/**
		* simple constructor which examines the search string and sets the appropriate matching type.
 * @throws NamingException
 */
        public EvalExtended() throws NamingException
        {
            super(OP_EXTENDED);

            String mrule = super.getMatchingRule();
            String attrid = super.getComparisonIdentifier();
            // Classification order matters. No attribute, no rule and the DN flag set gives a DN
            // match. No rule otherwise gives an implicit match. A rule is then accepted only by
            // the OID or name pairs below, and anything else throws.
            if (attrid.length() == 0
                && mrule.length() == 0
                && super.getDNAttributesFlag())
                dnMatch = true;
            else if (mrule.length() == 0)
                implicitMatch = true;
            else
            {
                // A rule with no attribute is allowed only together with the DN attributes flag.
                if (attrid.length() == 0 && !super.getDNAttributesFlag())
                    throw new OperationNotSupportedException(
                        "Matching all attributes not supported");
                else if (
                    mrule.equals("1.3.6.1.4.1.1466.115.121.1.12")
                        || mrule.equalsIgnoreCase("distinguishedNameMatch"))
                    dnMatch = true;
                else if (
                    mrule.equals("1.3.6.1.4.1.1466.115.121.1.15")
                        || mrule.equalsIgnoreCase("caseIgnoreMatch"))
                    caseIgnoreMatch = true;
                else if (
                    mrule.equals("1.3.6.1.4.1.1466.115.121.1.58")
                        || mrule.equalsIgnoreCase("caseIgnoreSubstringsMatch"))
                    caseIgnoreSubstringMatch = true;
                else
                    throw new OperationNotSupportedException(
                        "Unknown matching rule: " + mrule);
            }
            // a matching rule without a named attribute applies to every attribute
            if (attrid.length() == 0 && mrule.length() > 0)
                attribute = "*";
        }

        public int evaluateThreeState(
            String[] normalisedComps,
            boolean isNormalised,
            Attributes match)
            throws javax.naming.NamingException
        {

            // DN components are tried first, and a hit returns 1 without looking at the
            // attributes. normalisedComps must be non-null whenever the DN flag is set.
            if (super.getDNAttributesFlag())
            {
                // Try matching each DN component (normalised or not)
                for (int i = 0; i < normalisedComps.length; i++)
                    if (evaluateValue(normalisedComps[i]))
                        return 1;
            }
            // Need to do full match as well
            return super.evaluateThreeState(
                normalisedComps,
                isNormalised,
                match);
        }

        /**
         * DN and caseIgnore rules both compare the whole value case-insensitively. With no flag
         * set, a value never matches.
         */
        protected boolean evaluateValue(Object val)
        {
            if (dnMatch)
                return evaluateStringCaseless(val);
            if (caseIgnoreMatch)
                return evaluateStringCaseless(val);
            if (caseIgnoreSubstringMatch)
                return evaluateSubstringMatch(val);
            if (implicitMatch)
                return this.evaluateImplicitMatch(val);
            return false;
        }
    }

}
//EOF
