/*
 * Holds one @url block: the HTTP methods it answers and its conditions in file order, of which
 * findCondition returns the first that accepts the request or null.
 */
package com.lanvebex.plmtestauto;

import com.lanvebex.plmtestauto.condition.IConditionnedObject;

import java.util.Vector;

public class TestautoScenarioRequest {
    String                 _url;
    Vector<String>         _methods              = new Vector<String>();
    Vector<TestautoScenarioCondition> _conditions = new Vector<TestautoScenarioCondition>();

    public TestautoScenarioRequest(String url) {
        _url = url;
    }
    public void addMethod(String httpMethod, TestautoScenario scenario) {
        // Methods are uppercased and deduplicated, so "get, GET" registers once, under GET, in the
        // scenario's index.
        httpMethod = httpMethod.toUpperCase();
        if (!_methods.contains(httpMethod)) {
            _methods.add(httpMethod);
            scenario.addRequestReference(httpMethod, _url, this);
        }
    }
    public TestautoScenarioCondition addCondition(String conditionLine, int nbline) {
        final TestautoScenarioCondition condition = new TestautoScenarioCondition(conditionLine, nbline);
        _conditions.add(condition);
        TestautoScenario._log.trace("Add condition [{}] ({})", condition.toString(), condition.isValid() ? "ok" : "ignored");
        return condition;
    }
    public TestautoScenarioCondition findCondition(IConditionnedObject object) {
        // evaluate conditions
        if (_conditions.isEmpty()) return null;
        // File order decides: an earlier accepting condition hides every later one.
        for (TestautoScenarioCondition cond : _conditions) {
            if (cond.evaluate(object)) {
                return cond;
            }
        }
        return null;
    }
}
