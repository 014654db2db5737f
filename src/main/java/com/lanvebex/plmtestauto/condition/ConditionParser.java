/*
 * Parses a @condition line by recursive descent into a tree of Condition nodes, with one method
 * per grammar level, all moving a single cursor over the line. Each node keeps the trimmed text it
 * was parsed from, so toString gives back the condition as written. Text left after the top-level
 * expression, a missing parenthesis, name or value, or an unclosed quote throws
 * IllegalArgumentException with a 1-based column.
 */
package com.lanvebex.plmtestauto.condition;

/**
 * Parses a @condition line:
 *   or    := and ( "||" and )*
 *   and   := unary ( "&&" unary )*
 *   unary := "!" unary | "(" or ")" | name [ ( "==" | "!=" ) value ]
 * A name is a bare word; a value is a bare word or text in double quotes. A bare word ends at a
 * space, a parenthesis, a quote or an operator.
 */
public class ConditionParser {
	private final String _line;
	private int          _pos = 0;

	private ConditionParser(String line) { _line = line; }

	/**
	 * @throws IllegalArgumentException naming the place where the line is not a condition
	 */
	public static Condition parse(String line) {
		ConditionParser parser = new ConditionParser(line);
		Condition condition = parser.parseOr();
		// Catches tokens the grammar stops before: in "a b" the name ends before the space, so "b"
		// at column 3 is reported.
		if (parser.skipSpaces() < line.length()) throw parser.error("unexpected text");
		return condition;
	}

	private Condition parseOr() {
		int start = skipSpaces();
		Condition condition = parseAnd();
		while (accept("||")) {
			// Nodes lean left, so "a || b || c" is OR(OR(a, b), c), and each node's text runs from
			// the chain's start to the end of its right operand.
			condition = new Condition(Condition.OR, null, null, condition, parseAnd(), text(start));
		}
		return condition;
	}

	private Condition parseAnd() {
		int start = skipSpaces();
		Condition condition = parseUnary();
		while (accept("&&")) {
			condition = new Condition(Condition.AND, null, null, condition, parseUnary(), text(start));
		}
		return condition;
	}

	private Condition parseUnary() {
		int start = skipSpaces();
		if (accept("(")) {
			Condition condition = parseOr();
			if (!accept(")")) throw error("')' expected");
			// Widens the inner node's text to include the parentheses, which is why _text is not
			// final.
			condition._text = text(start);
			return condition;
		}
		// Tests for "!=" first, so a line starting with it fails as a missing name instead of
		// becoming a NOT.
		if (!_line.startsWith("!=", _pos) && accept("!")) {
			return new Condition(Condition.NOT, null, null, parseUnary(), null, text(start));
		}
		String name = word("name");
		if (accept("==")) {
			return new Condition(Condition.EQUALS, name, value(), null, null, text(start));
		}
		if (accept("!=")) {
			return new Condition(Condition.DIFFERS, name, value(), null, null, text(start));
		}
		return new Condition(Condition.PRESENT, name, null, null, null, text(start));
	}

	private String value() {
		if (skipSpaces() < _line.length() && _line.charAt(_pos) == '"') {
			// There is no escape, so a quoted value holds spaces but never a quote, and "" gives
			// an empty value.
			int end = _line.indexOf('"', _pos + 1);
			if (end < 0) throw error("unclosed quote");
			String value = _line.substring(_pos + 1, end);
			_pos = end + 1;
			return value;
		}
		return word("value");
	}

	private String word(String what) {
		int start = skipSpaces();
		// Only two-character operators end a word, so "a!b" is one name.
		while (_pos < _line.length() && !Character.isWhitespace(_line.charAt(_pos))
				&& "()\"".indexOf(_line.charAt(_pos)) < 0
				&& !_line.startsWith("==", _pos) && !_line.startsWith("!=", _pos)
				&& !_line.startsWith("&&", _pos) && !_line.startsWith("||", _pos)) {
			_pos++;
		}
		if (_pos == start) throw error(what + " expected");
		return _line.substring(start, _pos);
	}

	private boolean accept(String token) {
		skipSpaces();
		if (!_line.startsWith(token, _pos)) return false;
		_pos += token.length();
		return true;
	}

	private int skipSpaces() {
		while (_pos < _line.length() && Character.isWhitespace(_line.charAt(_pos))) _pos++;
		return _pos;
	}

	private String text(int start) {
		// Trims because accept skips spaces even when it fails: in "(a )" the cursor is already
		// past the space when the name's text is taken.
		return _line.substring(start, _pos).trim();
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at column " + (_pos + 1) + " of [" + _line + "]");
	}
}
