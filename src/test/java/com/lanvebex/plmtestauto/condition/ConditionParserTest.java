/*
 * Tests ConditionParser by evaluating and by reading back its text: evaluate fills a
 * TestautoScenario.ConditionnedObject from name/value pairs, parses the line and evaluates it, and
 * rejected lines must throw IllegalArgumentException.
 */
package com.lanvebex.plmtestauto.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.plmtestauto.TestautoScenario;

import org.junit.jupiter.api.Test;

class ConditionParserTest {

	/**
	 * @param attributes name, value, name, value...
	 */
	private static boolean evaluate(String line, String... attributes) {
		TestautoScenario.ConditionnedObject object = new TestautoScenario.ConditionnedObject();
		for (int i = 0; i < attributes.length; i += 2) {
			object.addAttribute(attributes[i], attributes[i + 1]);
		}
		return ConditionParser.parse(line).evaluate(object);
	}

	@Test
	void evaluatesOperatorsQuotesAndAbsentAttributes() {
		// ! binds tightest, then &&, then ||
		assertTrue(evaluate("a || b && c", "a", "1"));
		// With only a=1, the parentheses make the absent c decide, so the result flips.
		assertFalse(evaluate("(a || b) && c", "a", "1"));
		assertFalse(evaluate("!a && b", "a", "1", "b", "1"));
		assertTrue(evaluate("!(a && b)", "a", "1"));
		// a quoted value may hold spaces
		assertTrue(evaluate("name == \"two words\"", "name", "two words"));
		// Without quotes only the word two is compared, and it is not "two words".
		assertFalse(evaluate("name == two", "name", "two words"));
		// an absent attribute equals no value
		assertFalse(evaluate("x == v"));
		assertTrue(evaluate("x != v"));
		// Outer spaces go while inner spacing stays, since the text runs from the first to the
		// last token.
		assertEquals("(a||b) &&  c == \"x y\"", ConditionParser.parse(" (a||b) &&  c == \"x y\" ").toString());
	}

	@Test
	void rejectsWhatIsNoCondition() {
		for (String line : new String[] {"a &&", "&& a", "(a", "a)", "a b", "a ==", "a == \"x"}) {
			assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse(line), line);
		}
		// The column is the 1-based position of b.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse("a b")).getMessage().contains("column 3"));
	}
}
