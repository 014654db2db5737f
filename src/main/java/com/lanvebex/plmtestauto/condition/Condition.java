package com.lanvebex.plmtestauto.condition;

/**
 * A parsed @condition line: a test on one attribute (present, == value, != value), or !, && or ||
 * over other conditions. ConditionParser builds it.
 */
public class Condition {
	static final int PRESENT = 0;
	static final int EQUALS  = 1;
	static final int DIFFERS = 2;
	static final int NOT     = 3;
	static final int AND     = 4;
	static final int OR      = 5;

	private final int       _op;
	private final String    _name;
	private final String    _value;
	private final Condition _left;
	private final Condition _right;
	/**
	 * Not final: ConditionParser overwrites it so a group in parentheses keeps them in its text.
	 */
	String                  _text;

	Condition(int op, String name, String value, Condition left, Condition right, String text) {
		_op = op;
		_name = name;
		_value = value;
		_left = left;
		_right = right;
		_text = text;
	}

	/**
	 * && and || short-circuit: the right side is not evaluated when the left already decides.
	 */
	public boolean evaluate(IConditionnedObject object) {
		switch (_op) {
		case NOT: return !_left.evaluate(object);
		case AND: return _left.evaluate(object) && _right.evaluate(object);
		case OR:  return _left.evaluate(object) || _right.evaluate(object);
		}
		Object attribute = object.getAttribute(_name);
		if (_op == PRESENT) return attribute != null;
		// an absent attribute equals no value
		boolean equal = (attribute != null) && _value.equals(attribute.toString());
		// EQUALS gives equal and DIFFERS its opposite, so with x absent "x == v" is false and "x
		// != v" is true.
		return (_op == EQUALS) == equal;
	}

	/**
	 * @return the condition as written
	 */
	@Override
	public String toString() {
		return _text;
	}
}
