/*
 * Parses a textual search filter, or builds one from JNDI Attributes, into a tree of inner node
 * objects. It renders that tree either as an RFC 2254 filter string or as an and/or/not search
 * expression, optionally with {n} parameter placeholders. Parsing happens in the inner-class
 * constructors, which all read from the enclosing Filter's shared pi state: Einit consumes an
 * opening parenthesis and dispatches on the next character to Enot, Eand, Eor or a comparison
 * Eitem. Logical nodes keep their operands in vectors, and simplify() prunes and flattens them
 * using the three-state evaluation (1 true, 2 false, 3 deferred). The Filter object is itself an
 * IFilterNode and forwards its node queries to its root node.
 */
package com.sun.sgd.directoryservices.search;

import com.sun.sgd.directoryservices.common.HexCharacterEscaper;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * Outer class holding the parser state, the formatting flags and the root node; the inner node
 * classes are non-static, so they read pi and the placeholder flags from the Filter that created
 * them.
 */
public class Filter implements IFilterNode {

/***
 * Base class of all filter nodes.
 ***/
abstract public class Ebase implements IFilterNode, Cloneable
{
    /**
     * Operation code, one of the OP_ constants below; Einit overwrites it after parsing so that it
     * reports the operation of the wrapped expression.
     */
    int op;

    /***
     * Invoked by subclasses of Ebase.  Not invoked by program directly.
     ***/
    public Ebase( int operation )
    {
        op = operation;
    }

    /***
     * Returns the operation that this node represents.
     ***/
    final public int getOperation()
    {
        return op;
    }

    /***
     * Returns a string representation of this node and its children.
     * For debugging purposes.
     ***/
    public String toString()
    {
        // Maps the operation code to its debug name; an unknown code yields the empty string, so
        // subclasses that prefix this text print nothing for it.
        switch (op) {
        case Filter.OP_LOGICAL_NOT: return "NOT";
        case Filter.OP_LOGICAL_OR:  return "OR";
        case Filter.OP_LOGICAL_AND: return "AND";
        case Filter.OP_PRESENCE:    return "PRESENCE";
        case Filter.OP_EQUAL:       return "EQUAL";
        case Filter.OP_APPROX:      return "APPROX";
        case Filter.OP_SUBSTRING:   return "SUBSTRING";
        case Filter.OP_LE:          return "LE";
        case Filter.OP_GE:          return "GE";
        case Filter.OP_EXTENDED:    return "EXTENDED";
        default:                    return "";
	}
    }

    /**
     * Default for nodes that cannot be reduced: leaf items and Enot return themselves, so a NOT
     * node's child is not simplified by this method.
     */
    public IFilterNode simplify()
    {
        return this;
    }

    /***
     * Generates search items based on Attributes object.
     * An equality item is added for each attribute value.
     ***/
    final public void addEquivalenceItems( Attributes attrs )
        throws NamingException 
    {
        // Adds one operand per attribute value through the subclass's addLogicalOperand, so {cn:
        // [a, b], uid: [x]} yields three EQUAL items; on a unary node each addition replaces the
        // previous operand.
        NamingEnumeration ne = attrs.getAll();
        while (ne.hasMore()) {
            Attribute attr = (Attribute) ne.next();
            String id = attr.getID();
            NamingEnumeration e = attr.getAll();
            while (e.hasMore()) {
                addLogicalOperand(newEquivalenceItem(id, e.next()));
            }
        }
    }

    /**
     * Factory for the items created by addEquivalenceItems; subclasses may override it to supply a
     * different node type.
     */
    protected IFilterNode newEquivalenceItem( String id, Object value )
    {
        return new Eitem( Filter.OP_EQUAL, id, value );
    }

    /***
     * So that we don't have to throw CloneNotSupportedException ourselves.
     ***/
    final protected Object clone()
    {
        // Shallow copy via Object.clone: fields such as vectors are shared with the original,
        // which is why Ecompound.simplify gives the clone a fresh vector before filling it.
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // Ebase implements Cloneable, so Object.clone does not throw here.
            return this;        // can never happen
        }
    }
} // Ebase

//-----------------------------------------------------------------------

abstract public class Elogical extends Ebase
{
    /**
     * Base for AND, OR and NOT nodes; operands are reached only through getLogicalOperands.
     */
    public Elogical( int operation )
    {
        super( operation );
    }

    public boolean isLogicalOperation()
    {
        return true;
    }

    /**
     * A logical node carries no comparison of its own, so every comparison accessor returns null
     * and the DN flag is false.
     */
    final public String getComparisonIdentifier()
    {
        return null;
    }

    final public String getComparisonString()
    {
        return null;
    }

    final public Object getComparisonValue()
    {
        return null;
    }

    final public String getComparisonInitialString()
    {
        return null;
    }

    final public String getComparisonFinalString()
    {
        return null;
    }

    final public String[] getComparisonMiddleStrings()
    {
        return null;
    }

    final public String getMatchingRule()
    {
        return null;
    }

    final public boolean getDNAttributesFlag()
    {
        return false;
    }

    /***
     * Returns a string representation of this node and its children.
     * For debugging purposes.
     ***/
    public String toString()
    {
        // Produces the operation name followed by each operand in parentheses, for example
        // AND(EQUAL(cn:null=a))(EQUAL(uid:null=b)).
        StringBuffer sb = new StringBuffer( super.toString() );
        Enumeration e = getLogicalOperands().elements();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            sb.append("(").append(node.toString()).append(")");
        }
        return sb.toString();
    }

    public boolean equals( Object obj )
    {       
        // Equality ignores operand order: the two nodes must be logical, have the same operation
        // and the same operand count, and each operand must be contained in the other's list,
        // compared with the operands' own equals.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IFilterNode)) {
            return false;
        }
        IFilterNode node = (IFilterNode) obj;
        if (!node.isLogicalOperation()) {
            return false;
        }
        if (node.getOperation() != getOperation()) {
            return false;
        }
        Vector v1 = getLogicalOperands();
        Vector v2 = node.getLogicalOperands();
        if (v1.size() != v2.size()) {
            return false;
        }
        for (int i = 0; i < v1.size(); ++i) {
            if (!v2.contains(v1.elementAt(i))) {
                return false;
            }
        
        }
        for (int i = 0; i < v2.size(); ++i) {
            if (!v1.contains(v2.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        // Sums the operand hashes, which is independent of order and so agrees with the
        // order-insensitive equals; for example an AND of two operands starts from -1*7 + 2*11 =
        // 15.
        int hashCode = getOperation() * 7 +
                       getLogicalOperands().size() * 11;

        Enumeration e = getLogicalOperands().elements();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            hashCode += node.hashCode();
        }
        return hashCode;
    }

} // Elogical

//-----------------------------------------------------------------------

abstract public class Eunary extends Elogical
{
    /**
     * The single operand; it is null until parsing or an addLogicalOperand call sets it.
     */
    IFilterNode node = null;
    /**
     * One-element view of node, built lazily by getLogicalOperands.
     */
    Vector operands = null;

    public Eunary( int operation, IFilterNode n )
    {     
        super( operation );
        node = n;
    }

    /**
     * Builds the unary node from attribute values; it counts values across all attributes first,
     * so two values in one attribute are rejected just like one value in each of two attributes.
     */
    public Eunary( 
        int operation,
        Attributes equivalenceAttributes
    )
    throws 
        NamingException
    {
        super( operation );

        // Only one value is allowed, since each value would replace the single operand.
        int values = 0;
        for (NamingEnumeration e = equivalenceAttributes.getAll(); e.hasMore(); ) {
            values += ((Attribute) e.next()).size();
        }
        if (values > 1) {
            throw new InvalidSearchFilterException("Unary logical operation can only take one argument" );
        }
        // With zero values nothing is added and node stays null, which the format methods later
        // report as a missing operand.
        addEquivalenceItems( equivalenceAttributes );
    }

    protected void setNode( IFilterNode n )
    {
        node = n;
    }

    protected IFilterNode getNode()
    {
        return node;
    }

    /**
     * Emits only the operand's text; Enot adds its own not wrapper around this result.
     */
    public String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        if ( node == null )
            throw new CantRemoteSearchException( "Missing operand" );
        return node.formatAsAsadSearch( params );
    }

    public String formatAsRFC2254Search( Vector params )
        throws 
            CantRemoteSearchException 
    {
        if ( node == null )
            throw new CantRemoteSearchException( "Missing operand" );
        return node.formatAsRFC2254Search( params );
    }

    public final Vector getLogicalOperands()
    {
        // The vector is created on the first call and holds whatever node was at that moment.
        if (operands == null) {
            operands = new Vector(1);
            operands.addElement( node );
        }
        return operands;
    }

    /**
     * A unary node has one slot, so adding an operand replaces the current one instead of
     * appending.
     */
    public void addLogicalOperand( IFilterNode operand )
    {
        this.setNode( operand );
    }
} // Eunary

//-----------------------------------------------------------------------

/*** 
 * Equivalent to the logical AND operation.
 ***/
public class Eand extends Ecompound 
{   
    /**
     * Parsing constructor: Ecompound reads the '&' and the operand list from pi.
     */
    public Eand() throws NamingException 
    { 
        super( Filter.OP_LOGICAL_AND );
    }

    public Eand( Attributes equivalenceAttributes )
        throws NamingException
    {
        super( Filter.OP_LOGICAL_AND, '&', equivalenceAttributes );
        // initEquivalenceItems adds only while nodes is empty, so this call adds nothing when the
        // superclass constructor has already added items.
        initEquivalenceItems( equivalenceAttributes );
    }

    /**
     * Joins the operands with " and " inside one pair of parentheses.
     */
    public final String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        return super.formatAsAsadSearch( params, "and" );
    }

    public final IFilterNode simplify()
    {
        // Passes 1 so that operands known to be true are dropped from the AND, since they do not
        // change its result.
        return super.simplify( 1 );
    }

    public int evaluateThreeState()
    {
        // Three-state AND: an empty list counts as true, any false operand gives false at once,
        // otherwise any deferred operand makes the result deferred; for example operands
        // evaluating to 1, 3, 1 give 3.
        Enumeration e = super.getLogicalOperands().elements();
        if (!e.hasMoreElements()) {
            return 1;
        }
        int state = 1;        // true
        while (e.hasMoreElements()) {
            IFilterNode node = (IFilterNode) e.nextElement();
            switch (node.evaluateThreeState()) {
            case 2: return 2; // immediate false
            case 3: state = 3;// deferred
            }
        }
        return state;
    }
} // Eand

//-----------------------------------------------------------------------

/*** 
 * Equivalent to the logical OR operation.
 ***/
public class Eor extends Ecompound 
{   
    public Eor() throws NamingException 
    { 
        super( Filter.OP_LOGICAL_OR );
    }

    /**
     * Attribute constructor: each attribute value becomes one EQUAL operand of the OR.
     */
    public Eor( Attributes equivalenceAttributes )
        throws NamingException
    {
        super( Filter.OP_LOGICAL_OR, '|', equivalenceAttributes );
    }

    public final String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        return super.formatAsAsadSearch( params, "or" );
    }

    public final IFilterNode simplify()
    {
        // Passes 2 so that operands known to be false are dropped from the OR.
        return super.simplify( 2 );
    }

    public int evaluateThreeState()
    {
        // Three-state OR: an empty list counts as true, any true operand gives true at once, and
        // otherwise the result is false unless some operand was deferred; for example 2, 3, 2
        // gives 3.
        Enumeration e = super.getLogicalOperands().elements();
        if (!e.hasMoreElements()) {
            return 1;
        }
        int state = 2;        // false
        while (e.hasMoreElements()) {
            IFilterNode node = (IFilterNode) e.nextElement();
            switch (node.evaluateThreeState()) {
            case 1: return 1; // immediate true
            case 3: state = 3;// deferred
            }
        }
        return state;
    }
} // Eor

//-----------------------------------------------------------------------

/*** 
 * Equivalent to the logical NOT operation.
 ***/
public class Enot extends Eunary
{
    /**
     * Parses "!" plus one nested expression plus ")"; the opening parenthesis was already consumed
     * by the Einit that chose this branch, and newInitialNode reads the nested expression's own
     * "(".
     */
    public Enot() throws NamingException
    {
        super( Filter.OP_LOGICAL_NOT, (IFilterNode) null );
        pi.readChar( "!" );
        setNode( newInitialNode() );
        pi.readChar( ")" );
    }

    public Enot( Attributes equivalenceAttributes )
        throws NamingException
    {
        // Builds the NOT from at most one attribute value; the Eunary constructor rejects more.
        super( Filter.OP_LOGICAL_NOT, equivalenceAttributes );
    }

    public final String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        // Wraps the operand text, so an operand rendered as X becomes "(not X)".
        StringBuffer sb = new StringBuffer( "(not " );
        sb.append( super.formatAsAsadSearch( params ) );
        sb.append( ')' );
        return sb.toString();
    }

    public final String formatAsRFC2254Search( Vector params )
        throws 
            CantRemoteSearchException 
    {
        // For an operand rendered as (cn=x) this yields "(!(cn=x))".
        StringBuffer sb = new StringBuffer( "(!" );
        sb.append( super.formatAsRFC2254Search( params ) );
        sb.append( ')' );
        return sb.toString();
    }

    public int evaluateThreeState()
    {
        // Swaps true and false and keeps deferred as deferred.
        switch (getNode().evaluateThreeState()) {
        case 1: return 2; // true
        case 2: return 1; // false
        default:          // == 3
            return 3;
        }
    }
} // Enot

//-----------------------------------------------------------------------

public class Einit extends Eunary
{
    /**
     * Parses one parenthesised expression: it reads "(", peeks at the next character to pick NOT,
     * AND or OR, and otherwise lets pi.readMatch supply a comparison operation for a new item.
     */
    public Einit() throws NamingException
    {
        // The operation passed here is overwritten once the wrapped node is known.
        super( Filter.OP_LOGICAL_AND, (IFilterNode) null );
        pi.readChar( "(" );
        switch (pi.peekChar()) {
        case '!':   setNode( newItem( Filter.OP_LOGICAL_NOT )); break;
        case '&':   setNode( newItem( Filter.OP_LOGICAL_AND )); break;
        case '|':   setNode( newItem( Filter.OP_LOGICAL_OR )); break;
        default:    setNode( newItem( pi.readMatch() )); break;
        }
        // The wrapper reports the operation of the expression it wraps.
        op = node.getOperation();
    }

    /**
     * Returns the simplified wrapped node, so simplification strips Einit wrappers from the tree;
     * Ecompound.simplify relies on this to see the real operation of each operand when it
     * flattens.
     */
    public final IFilterNode simplify()
    {
        return node.simplify();
    }

    /**
     * All node queries below forward to the wrapped node, so the wrapper behaves like the
     * expression it holds.
     */
    public boolean isLogicalOperation()
    {
        return node.isLogicalOperation();
    }

    public int evaluateThreeState()
    {
        return node.evaluateThreeState();
    }

    public void addLogicalOperand( IFilterNode operand )
    {
        // Forwarded to the wrapped node, which appends for AND and OR, replaces for NOT and throws
        // for a comparison item.
        node.addLogicalOperand( operand );
    }

    public int hashCode()
    {
        return node.hashCode();
    }

    public boolean equals( Object obj )
    {       
        if (obj == this) {
            return true;
        }
        // Another wrapper is compared by the expression it wraps.
        return node.equals( (obj instanceof Einit) ? ((Einit) obj).node : obj );
    }

    public String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        return node.formatAsAsadSearch( params );
    }

    public String formatAsRFC2254Search( Vector params )
        throws 
            CantRemoteSearchException 
    {
        return node.formatAsRFC2254Search( params );
    }

    public String toString()
    {
        return node.toString();
    }

} // Einit

//-----------------------------------------------------------------------

/***
 * A logical operator ('&' or '|') followed by a series of operands.
 ***/
abstract public class Ecompound extends Elogical
{   
    /**
     * Operand list; filled by the parsing constructor, by equivalence items or by
     * addLogicalOperand.
     */
    Vector nodes = new Vector();
    /**
     * The RFC 2254 operator character written by formatAsRFC2254Search; it comes either from the
     * input or from the subclass constructor.
     */
    char operator; // & |

    /**
     * Reads the operator character, then one operand per following "(", and requires a closing
     * ")"; for "(&(a=1)(b=2))" the enclosing Einit has already taken the first "(" and this reads
     * "&", two operands and ")".
     */
    public Ecompound( int operation ) throws NamingException
    {
        super( operation );
        operator = pi.readChar();
        while (pi.peekChar() == '(') {
            nodes.addElement( newInitialNode() );
        }
        char ch = pi.readChar();
        if (ch != ')') {
            throw new InvalidSearchFilterException("Expecting ')' but found '" + ch + "'");
        }
    }

    /**
     * Attribute-based constructor: no input is read, and the operator character is supplied by the
     * subclass.
     */
    public Ecompound( 
        int operation, 
        char op,
        Attributes equivalenceAttributes
    )
        throws NamingException
    {
        super( operation );
        operator = op;
        initEquivalenceItems( equivalenceAttributes );
    }

    /***
     * Adds the equivalence items from the given Attributes.
     ***/
    protected void initEquivalenceItems( Attributes equivalenceAttributes )
        throws NamingException
    {
        // Adds items only into an empty operand list, so repeated calls do not duplicate the
        // items.
        if (nodes.isEmpty()) {
            addEquivalenceItems( equivalenceAttributes );
        }
    }

    /**
     * The op word is placed between operands only, so one operand X gives "(X)", two give "(X and
     * Y)", and an empty list gives "()".
     */
    public final String formatAsAsadSearch( 
        Vector params,
        String op
    ) 
        throws 
            CantRemoteSearchException 
    {
        StringBuffer sb = new StringBuffer( "(" );
        Enumeration e = nodes.elements();
        boolean first = true;

        while (e.hasMoreElements()) {
            if (first) {
                first = false;
            }
            else {
                sb.append( ' ' );
                sb.append( op );
                sb.append( ' ' );
            }
            ISearchFormat v = (ISearchFormat) e.nextElement();
            sb.append( v.formatAsAsadSearch( params ) );
        }
        sb.append( ')' );
        return sb.toString();
    }

    public final String formatAsRFC2254Search( Vector params )
        throws 
            CantRemoteSearchException 
    {
        // An empty AND or OR has no RFC 2254 form here and is reported with
        // GlobalMatchFilterException instead.
        if (nodes.size() == 0) {
            throw new GlobalMatchFilterException();
        }
        // Writes the operator followed by the operands with no separators, for example
        // "(&(cn=a)(uid=b))".
        StringBuffer sb = new StringBuffer( "(" );
        sb.append( operator );
        Enumeration e = nodes.elements();
        while (e.hasMoreElements()) {
            ISearchFormat v = (ISearchFormat) e.nextElement();
            sb.append( v.formatAsRFC2254Search( params ) );
        }
        sb.append( ')' );
        return sb.toString();
    }

    final public Vector getLogicalOperands()
    {
        return nodes;
    }

    /**
     * Appends without a duplicate check; duplicates are removed only by simplify.
     */
    public void addLogicalOperand( IFilterNode operand )
    {
        nodes.addElement( operand );
    }

    /**
     * Returns a reduced copy and leaves this node unchanged: the ignore value is the three-state
     * result an operand can have without affecting the outcome (1 for AND, 2 for OR).
     */
    IFilterNode simplify( int ignore )
    {
        switch (nodes.size()) {
        case 0:
            return this;
        case 1:
            // A single operand is replaced by its own simplified form, so a one-operand AND or OR
            // disappears from the tree.
            return ((IFilterNode) nodes.firstElement()).simplify();
        default:
            Ecompound clone = (Ecompound) clone();
            // The clone shares the original vector after the shallow copy, so it gets a new one
            // before operands are added.
            clone.nodes = new Vector();

            Enumeration e = nodes.elements();
            while (e.hasMoreElements()) {
                // Each operand is simplified first, which also removes Einit wrappers before the
                // operation check below.
                IFilterNode node = ((IFilterNode) e.nextElement()).simplify();
                if (node.evaluateThreeState() == ignore) {
                    continue;
                }
                // An operand with the same operation is flattened into this node, and operands
                // already present are skipped; for (&(a=1)(&(b=2)(a=1))) the result is an AND of
                // a=1 and b=2.
                if (node.isLogicalOperation() && 
                    (node.getOperation() == super.getOperation())
                ) {
                    Enumeration ei = node.getLogicalOperands().elements();
                    while (ei.hasMoreElements()) {
                        Object s = ei.nextElement();
                        if (!clone.nodes.contains(s)) {
                            clone.nodes.addElement(s);
                        }
                    }
                }
                else if (!clone.nodes.contains(node)) {
                    clone.nodes.addElement(node);
                }
            }
            // Dropping and merging can leave fewer than two operands; simplifying again then
            // returns the sole operand or the empty node itself.
            if (clone.nodes.size() < 2) {
                return clone.simplify();
            }
            return clone;
        }
    }
} // Ecompound

//-----------------------------------------------------------------------

/***
 * A search terminal: a single comparison of an attribute against a value.
 ***/
public class Eitem extends Ebase 
{
    // Has two representation
    String valueString;
    /**
     * Substring parts: text before the first '*', text after the last '*', and the pieces between;
     * they are set only by the parsing constructor.
     */
    String valueInitialString;
    String valueFinalString;
    String[] valueMiddleStrings;
    
    /**
     * The comparison value; a String that parses as a Long is replaced by that Long.
     */
    Object valueObject;
    String attribute;
    String matchingRule;
    boolean dnflag;
    /**
     * True only when the value was a String whose Long form prints back to the same text, such as
     * "42"; RFC 2254 formatting then sends the Long through the parameter list.
     */
    boolean useObjectAsString = false;
    
    /***
     * Builds the item from the next comparison read by the parser.
     ***/
    public Eitem( int operation )
    {
        // Reads the attribute and the value through the three-argument constructor first, then the
        // matching rule, DN flag and substring parts from pi.
        this( operation, null, null );
        matchingRule = pi.getNextMatchingRule();
        dnflag = pi.getNextDNFlag();
        valueInitialString = pi.getNextInitialString();
        valueFinalString = pi.getNextFinalString();
        valueMiddleStrings = new String[pi.getNextMiddleStrings().size()];
        pi.getNextMiddleStrings().copyInto( valueMiddleStrings );
    }

    public Eitem( int operation, String name, Object value )
    {
        super( operation );

        // A null name or value means it is taken from the parser, so callers outside parsing must
        // pass both.
        attribute = (name == null) ? pi.getNextAttribute() : name;
        valueObject = (value == null) ? pi.getNextValue() : value;

        // Values starting with a digit, '+' or '-' are tried as a Long.
        valueString = valueObject.toString();
        if ((valueObject instanceof String) && 
            valueString.length() > 0 && 
            Filter.DIGIT_CHARS.indexOf(valueString.charAt(0)) != -1
        ) {
            try {
                // valueObject stays a Long even when the round trip differs: "007" becomes Long 7
                // with useObjectAsString false, while valueString keeps "007"; text such as "12ab"
                // throws and stays a String.
                valueObject = new Long( valueString );
                if (valueObject.toString().equals(valueString)) {
                    useObjectAsString = true;
                }
            }
            catch (NumberFormatException ignore) {}
        }
    }

    /**
     * A comparison cannot be decided without an entry, so it is always deferred (3) and simplify
     * never drops it.
     */
    public int evaluateThreeState() { return 3; }

    final public boolean isLogicalOperation()
    {
        return false;
    }

    final public Vector getLogicalOperands()
    {
        return null;
    }

    public void addLogicalOperand( IFilterNode operand )
    {
        throw new IllegalArgumentException("Node is not a logical node");
    }

    public String formatAsAsadSearch( Vector params )
        throws 
            CantRemoteSearchException 
    {
        throw new CantRemoteSearchException( "Not yet implemented." );
    }

    public String formatAsRFC2254Search( Vector params )
        throws 
            CantRemoteSearchException 
    {
        String name = null;
        String op;
        String value = null;

        // The identifier may become a {n} placeholder when params is given.
        String id = getComparisonIdentifier();
        id = nameString( id, params );

        // Picks the operator text; only PRESENCE, SUBSTRING and some EXTENDED cases set the value
        // here, and the rest take the value from the code after the switch.
        switch (super.getOperation()) {
        // Presence has a literal "*" value, giving for example "(cn=*)".
        case Filter.OP_PRESENCE:    name = id;
                                    op = "=";
                                    value = "*";
                                    break;
        case Filter.OP_EQUAL:       name = id;
                                    op = "=";
                                    break;
        case Filter.OP_APPROX:      name = id;
                                    op = "~=";
                                    break;
        case Filter.OP_SUBSTRING:   name = id;
                                    op = "=";
                                    value = substringMatchValue( params );
                                    break;
        case Filter.OP_LE:          name = id;
                                    op = "<=";
                                    break;
        case Filter.OP_GE:          name = id;
                                    op = ">=";
                                    break;
        // Extended match: the name becomes identifier, then ":dn" when the DN flag is set, then
        // ":" and the rule when it is not empty; identifier cn, DN flag on and rule r give
        // "(cn:dn:r:=value)".
        case Filter.OP_EXTENDED:    {
                                        op = ":=";
                                        String rule = getMatchingRule();
                                        // For this one rule the value is built like a substring
                                        // pattern, and with an empty identifier the rule is
                                        // dropped from the name.
                                        if (rule.equals("1.3.6.1.4.1.1466.115.121.1.58")) {
                                            value = substringMatchValue( params );
                                            if (getComparisonIdentifier().length() == 0) {
                                                rule = "";
                                            }
                                        }
                                        if (rule.length() > 0) {
                                            rule = ":" + nameString( rule, params );
                                        }
                                        if (getDNAttributesFlag()) {
                                            name = nameString( 
                                                getComparisonIdentifier(),
                                                params
                                            ) + ":dn" + rule;
                                        }
                                        else {
                                            name = nameString( 
                                                getComparisonIdentifier(),
                                                params
                                            ) + rule;
                                        }
                                    }
                                    break;
        default:                    return null; // No mapping
	}

        // Reached by the comparisons that did not set a value above.
        if (value == null) {
            // Escape the special RFC 2254 characters of the value,
            // or use a parameter placeholder for numeric values.
            Object obj = getComparisonValue();
            String valStr = getComparisonString();
            // Ordinary values go through valueString, which may return a placeholder, and are then
            // escaped.
            if (!useObjectAsString) {
                valStr = valueString( valStr, params );
                // Escaping covers '*', '(', ')', NUL and the backslash, so a "{n}" placeholder
                // returned by valueString passes through unchanged.
                value = HexCharacterEscaper.CHARACTER_ESCAPER.escape( valStr, Filter.SPECIAL_RFC2254_CHARS);
            } else {
                // With params, a numeric value is passed as its Long object; for "42" and empty
                // params this adds Long 42 and produces "(uid={0})".
                if ( params != null )
                    value = paramPlaceholder(obj, params);
                else if ( obj.getClass().isArray() )
                    throw new CantRemoteSearchException( 
                        "Need to use a params list for the type: " + obj.getClass() );
                else 
                {
                    valStr = valueString( valStr, params );
                    value = HexCharacterEscaper.CHARACTER_ESCAPER.escape( valStr, Filter.SPECIAL_RFC2254_CHARS);
                }
            }
        }

        return "(" + name + op + value + ")";
    }

    /**
     * Without params the value is returned as is; with params it becomes a placeholder when the
     * value flag is set or when the text contains '{' or '}', so for example "a{b" is added to
     * params and "{0}" is returned.
     */
    private String valueString( String value, Vector params )
    {
        if (params == null) {
            return value;
        }
        if (formatStringValuesAsPlaceholders) {
            return paramPlaceholder( value, params );
        }
        if ((value.indexOf('{') < 0) && (value.indexOf('}') < 0)) {
            return value;
        }
        return paramPlaceholder( value, params );
    }

    /**
     * Applies the same rules as valueString to attribute names and matching rules, controlled by
     * the names flag.
     */
    private String nameString( String value, Vector params )
    {
        if (params == null) {
            return value;
        }
        if (formatStringNamesAsPlaceholders) {
            return paramPlaceholder( value, params );
        }
        if ((value.indexOf('{') < 0) && (value.indexOf('}') < 0)) {
            return value;
        }
        return paramPlaceholder( value, params );
    }

    private String paramPlaceholder( Object value, Vector params )
    {
        // Uses indexOf, which compares with equals, so an equal value already in params reuses its
        // index: with params ["x"], "x" gives "{0}" and "y" is appended and gives "{1}".
        int i = params.indexOf( value );
        if (i < 0) {
            i = params.size();
            params.addElement( value );
        }
        return "{" + i + "}";
    }

    /**
     * Builds the initial part, then "*" before each middle piece, then "*" and the final part,
     * each escaped; initial "a", middle ["m"] and final "z" give "a*m*z", and all-empty parts give
     * "*".
     */
    String substringMatchValue( Vector params )
    {
        StringBuffer sb = new StringBuffer();
        if (getComparisonInitialString().length() > 0) {
            sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape( 
                valueString( 
                    getComparisonInitialString(), 
                    params 
                ),
                Filter.SPECIAL_RFC2254_CHARS
            ));
        }

        String[] middleStrings = getComparisonMiddleStrings();
        for (int i = 0; i < middleStrings.length; ++i) {
            sb.append( "*" ).append( HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString( middleStrings[i], params ), Filter.SPECIAL_RFC2254_CHARS));
        }
        sb.append( "*" );
        if (getComparisonFinalString().length() > 0) {
            sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString( getComparisonFinalString(), params ), Filter.SPECIAL_RFC2254_CHARS));
        }
        return sb.toString();
    }

    final public String getComparisonIdentifier()
    {
        return attribute;
    }

    final public String getComparisonString()
    {
        return valueString;
    }

    final public Object getComparisonValue()
    {
        return valueObject;
    }

    final public String getComparisonInitialString()
    {
        return valueInitialString;
    }

    final public String getComparisonFinalString()
    {
        return valueFinalString;
    }

    final public String[] getComparisonMiddleStrings()
    {
        return valueMiddleStrings;
    }

    final public String getMatchingRule()
    {
        return matchingRule;
    }

    final public boolean getDNAttributesFlag()
    {
        return dnflag;
    }

    /***
     * Returns a string representation of this node and its children.
     * For debugging purposes.
     ***/
    public String toString()
    {
        // Produces for example "EQUAL(cn:null=John)"; a null matching rule is appended as the text
        // null, and "dn:" appears when the DN flag is set.
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append( "(" )
          .append( getComparisonIdentifier() )
          .append( ":" );
        if (getDNAttributesFlag()) {
            sb.append( "dn:" );
        }
        sb.append( getMatchingRule() )
          .append( "=" )
          .append( getComparisonString() );
        sb.append( ")" );
        return sb.toString();
    }

    public boolean equals( Object obj )
    {       
        if (obj == this) {
            return true;
        }
        // Two items match only if the other node is a comparison with the same operation and
        // identifier; the per-operation checks below then compare the remaining parts.
        if (!(obj instanceof IFilterNode)) {
            return false;
        }
        IFilterNode node = (IFilterNode) obj;
        if (node.isLogicalOperation()) {
            return false;
        }
        if (node.getOperation() != super.getOperation()) {
            return false;
        }
        if (!node.getComparisonIdentifier().equals( getComparisonIdentifier() )) {
            return false;
        }
        switch (super.getOperation()) {
        case Filter.OP_PRESENCE:
            // Success.
            break;
        case Filter.OP_EXTENDED:
            {
                // Matching rules must be both null or equal ignoring case before the value and DN
                // flag are compared.
                String v1 = getMatchingRule();
                String v2 = node.getMatchingRule();
                if ((v1 != v2) && ((v1 == null) || (v2 == null))) {
                    return false;
                }
                if ((v1 != null) && !v1.equalsIgnoreCase(v2)) {
                    return false;
                }
            }
            if (!node.getComparisonValue().equals( getComparisonValue() )) {
                return false;
            }
            if (node.getDNAttributesFlag() != getDNAttributesFlag()) {
                return false;
            }
            break;
        case Filter.OP_EQUAL:
        case Filter.OP_APPROX:
        case Filter.OP_LE:
        case Filter.OP_GE:
            if (!(node.getComparisonValue().equals( getComparisonValue() ))) {
                return false;
            }
            break;
        case Filter.OP_SUBSTRING:
            {
                // Substring items need equal initial and final parts and middle lists of the same
                // length whose pieces each occur in the other list, in any order.
                String[] middle1 = getComparisonMiddleStrings();
                String[] middle2 = node.getComparisonMiddleStrings();
                if (middle1.length != middle2.length) {
                    return false;
                }
                if (!(node.getComparisonInitialString().equals(getComparisonInitialString()))) {
                    return false;
                }
                if (!(node.getComparisonFinalString().equals(getComparisonFinalString()))) {
                    return false;
                }
		
                // now compare the middle strings: order is irrelevant
		
                for (int i = 0; i < middle1.length; ++i) {
                    boolean found = false;
                    for (int j = 0; !found && j < middle2.length; ++j) {
                        found = (middle1[i].equals(middle2[j]));
                    }
                    if (!found) return false;
                }
		// we can't compare just lengths
                // because we need to check for duplicates!
                for (int i = 0; i < middle2.length; ++i) {
                    boolean found = false;
                    for (int j = 0; !found && j < middle1.length; ++j) {
                        found = (middle2[i].equals(middle1[j]));
                    }
                    if (!found) return false;
                }
            }
            break;
        default:
            // An unrecognised operation never equals another node, except the same instance
            // handled at the top.
            return false;
	}
        return true;
    }

    public int hashCode()
    {
        // Uses only the operation and identifier, so items that differ just in value share a hash
        // code, which stays consistent with equals.
        return super.getOperation()*7 + 
               getComparisonIdentifier().hashCode();
    }
} // Eitem

/**
 * Comparison operations are positive codes and logical ones negative.
 */
static final int OP_PRESENCE = 1;
static final int OP_EQUAL = 2;
static final int OP_APPROX = 3;
static final int OP_SUBSTRING = 4;
static final int OP_LE = 5;
static final int OP_GE = 6;
static final int OP_EXTENDED = 7;

static final int OP_LOGICAL_NOT = -3;
static final int OP_LOGICAL_OR = -2;
static final int OP_LOGICAL_AND = -1;

/**
 * Characters escaped in RFC 2254 values; '*' is included, so substring wildcards are added only by
 * substringMatchValue.
 */
static String SPECIAL_RFC2254_CHARS = "*()\0";
/**
 * First characters that make a String value a candidate for Long conversion in Eitem.
 */
static String DIGIT_CHARS = "0123456789+-";

/**
 * Parser state read by all the parsing constructors of the inner nodes; it stays null for filters
 * built from Attributes or nodes.
 */
protected ParseInfo pi;
/**
 * Root of the node tree; all IFilterNode methods of this class forward to it.
 */
protected IFilterNode node;
/**
 * When set, every string value or name becomes a {n} placeholder whenever a parameter vector is
 * given, not only text containing braces.
 */
protected boolean formatStringValuesAsPlaceholders = false;
protected boolean formatStringNamesAsPlaceholders = false;

// subclass usage
protected Filter() { }

public Filter( String filter ) throws NamingException
{
    this( new ParseInfo( filter ) );
}

public Filter( String filter, Object[] filterArgs ) throws NamingException
{
    this( new ParseInfo( filter, filterArgs ) );
}

/**
 * Builds an AND with one EQUAL item per attribute value.
 */
public Filter( Attributes attrs ) throws NamingException
{
    this( OP_LOGICAL_AND, attrs );
}

public Filter( int operation ) throws NamingException
{
    this( operation, (Attributes) null );
}

public Filter( int operation, Attributes equivalenceAttributes )
    throws NamingException
{
    // A null set is treated as empty, giving an empty logical node.
    if (equivalenceAttributes == null) {
        equivalenceAttributes = new BasicAttributes();
    }
    switch (operation) {
    case OP_LOGICAL_NOT: node = new Enot( equivalenceAttributes ); break;
    case OP_LOGICAL_OR: node = new Eor( equivalenceAttributes ); break;
    case OP_LOGICAL_AND: node = new Eand( equivalenceAttributes ); break;
    default:
        throw new InvalidSearchFilterException( "Operation not logical" );
    }
}

public Filter( int operation, IFilterNode[] nodes ) throws NamingException
{
    this( operation, (Attributes) null );
    // NOT holds a single operand, so more than one node is rejected before any is added.
    if (operation == OP_LOGICAL_NOT && nodes != null && nodes.length > 1) {
        throw new InvalidSearchFilterException("Unary logical operation can only take one argument" );
    }
    for (int i = 0; nodes != null && i < nodes.length; ++i) {
        addLogicalOperand( nodes[i] );
    }
}

protected Filter( ParseInfo pi ) throws NamingException
{
    // pi must be set before newInitialNode, since every parsing constructor reads from it.
    this.pi = pi;
    node = newInitialNode();
    // Exactly one expression must fill the input; for "(a=1)x" the trailing "x" causes an
    // exception.
    if (pi.hasMore()) {
        throw new InvalidSearchFilterException( 
            "unexpected stuff on end of expression: " + pi.getRemaining()
        );
    }
}

/***
 * Returns the attributes needed for evaluating search objects against
 * this search criteria.
 ***/
public String[] getAttributesNeededForMatch()
{
    // Only a parsed filter knows which attributes it uses; built filters return null.
    return (pi == null) ? null : pi.getAttributes();
}

/***
 * Returns whether the object name is needed for evaluating search objects
 * against this search criteria.
 ***/
public boolean nameNeededForMatch()
{
    return (pi == null) ? false : pi.getDNFlag();
}

public void setFormatStringValuesAsPlaceholders( boolean flag )
{
    formatStringValuesAsPlaceholders = flag;
}

public void setFormatStringNamesAsPlaceholders( boolean flag )
{
    formatStringNamesAsPlaceholders = flag;
}

/***
 * Simplifies the filter by removing duplicate and redundant operands and
 * flattening nested operations of the same kind.
 ***/
public void simplifyFilter()
{
    // Replaces the root with its simplified form; simplify alone returns a new tree and leaves
    // this filter unchanged.
    node = simplify();
}

public int getItemCount()
{
    return getItemCount( this );
}

int getItemCount( IFilterNode node )
{
    // Counts comparison leaves recursively, so (&(a=1)(|(b=2)(c=3))) gives 3.
    if (node.isLogicalOperation()) {
        int count = 0;
        Vector v = node.getLogicalOperands();
        for (int i = 0; i < v.size(); ++i) {
            count += getItemCount((IFilterNode) v.elementAt(i));
        }
        return count;
    }
    return 1;
}

/**
 * Parser factory hooks; subclasses can override them to build other node types while reusing the
 * parsing logic.
 */
protected IFilterNode newInitialNode() throws NamingException
{
    return new Einit();
}

protected IFilterNode newItem( int operation ) throws NamingException
{
    switch (operation) {
    case OP_LOGICAL_NOT: return new Enot();
    case OP_LOGICAL_OR: return new Eor();
    case OP_LOGICAL_AND: return new Eand();
    // Any non-logical code is taken as a comparison read from the parser.
    default: return new Eitem( operation );
    }
}

/***
 * Returns a hash code value for this Filter.
 * Consistent with equals ().
 ***/
public int hashCode()
{
    return node.hashCode();
}

/***
 * Compares this Filter against the specified object.  Returns true if
 * the objects are the same.  Two Filter are the same if their node
 * trees are equivalent.
 ***/
public boolean equals( Object obj )
{
    // Another Filter is compared through its root node, so two filters match when their trees do.
    if (obj == this) {
        return true;
    }
    // Another filter is compared by its node tree.
    return node.equals( (obj instanceof Filter) ? ((Filter) obj).node : obj );
}

/***
 * Returns a string representation of this filter.
 ***/
public String toString()
{
    return node.toString();
}

public String formatAsAsadSearch( Vector parameterVector )
    throws 
        CantRemoteSearchException 
{
    return node.formatAsAsadSearch( parameterVector );
}

/***
 * Returns a string suitable for use by JNDI LDAP.
 ***/
public String formatAsRFC2254Search( Vector parameterVector )
    throws 
        CantRemoteSearchException 
{
    // Placeholders added to parameterVector keep their first-seen order, and equal values share
    // one index.
    return node.formatAsRFC2254Search( parameterVector );
}

public IFilterNode simplify()
{
    return node.simplify();
}

//-------------------In order to implement the IFilterNode

public int evaluateThreeState()
{
    // The remaining methods forward to the root node; on a logical root the comparison accessors
    // return null and the DN flag is false.
    return node.evaluateThreeState();
}

public int getOperation()
{
    return node.getOperation();
}

public boolean isLogicalOperation()
{
    return node.isLogicalOperation();
}

public Vector getLogicalOperands()
{
    return node.getLogicalOperands();
}

public void addLogicalOperand( IFilterNode operand )
{
    node.addLogicalOperand( operand );
}

public String getComparisonIdentifier()
{
    return node.getComparisonIdentifier();
}

public String getComparisonString()
{
    return node.getComparisonString();
}

public Object getComparisonValue()
{
    return node.getComparisonValue();
}

public String getComparisonInitialString()
{
    return node.getComparisonInitialString();
}

public String getComparisonFinalString()
{
    return node.getComparisonFinalString();
}

public String[] getComparisonMiddleStrings()
{
    return node.getComparisonMiddleStrings();
}

public String getMatchingRule()
{
    return node.getMatchingRule();
}

public boolean getDNAttributesFlag()
{
    return node.getDNAttributesFlag();
}


} // Filter
