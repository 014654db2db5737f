/*
 * Holds one condition block of a scenario: its optional test text, parsed once at construction,
 * and the response it produces, with a status defaulting to 200, an optional error message,
 * headers and body text. evaluate lets TestautoScenarioRequest pick the first block that accepts a
 * request.
 */
package com.lanvebex.plmtestauto;

import com.lanvebex.plmtestauto.condition.Condition;
import com.lanvebex.plmtestauto.condition.ConditionParser;
import com.lanvebex.plmtestauto.condition.IConditionnedObject;

import java.util.HashMap;

public class TestautoScenarioCondition {
    private       int                           _code = 200;
    private       String                        _conditionLine;
    private       String                        _errMsg;
    private final StringBuilder                 _body = new StringBuilder();
    private       boolean                       _valid;
    private final HashMap<String, String>       _headers = new HashMap<>();
    private final int                    _line;
    private       Condition             _condition = null;

    public TestautoScenarioCondition(String conditionLine, int nbline) {
        _line = nbline;
        _valid = true;
        _conditionLine = conditionLine;
        if ((_conditionLine != null) && !_conditionLine.isEmpty()) {
            try {
                // Any failure, Errors included, marks the condition invalid instead of aborting
                // the file load.
                _condition = ConditionParser.parse(_conditionLine);
            } catch (Throwable e) {
                TestautoScenario._log.error("Condition [" + _conditionLine + "] is not valid", e);
                _valid = false;
            }
        }
    }
    public boolean isValid() { return _valid; }
    public int getLine() { return _line; }
    public int getCode() { return _code; }
    public String getErrorMessage() { return _errMsg; }
    public void setStatus(int code, String errorMessage) {
        _code = code;
        _errMsg = errorMessage;
    }
    public void addHeader(String name, String value) {
        _headers.put(name,value);
    }
    /**
     * Returns the live map; its iteration order, and so the order headers are sent in, is not
     * fixed.
     */
    public HashMap<String, String> getHeaders() { return _headers; }
    public String getBody() { return _body.toString(); }
    public void addBody(String line) {
        _body.append(line);
    }
    public boolean evaluate(IConditionnedObject object) {
        // No test text, as for @default or a bare @condition, accepts every request; an invalid or
        // unparsed test rejects every request.
        if ((_conditionLine == null) || _conditionLine.isEmpty()) {
            return true;
        }
        if (!_valid || (_condition == null)) return false;

        boolean result = _condition.evaluate(object);

        TestautoScenario._log.trace("evaluating[{}] = {}", _condition, result);

        return result;
    }

    @Override
    public String toString() {
        return (_conditionLine == null) ? "<none>" : _conditionLine;
    }
}
