package com.github.dormevel.query;

import java.util.HashMap;
import java.util.Map;

/**
 * An expression written type:query, e.g. jsonpath:$.a.b or js:1+2. The type picks the factory
 * that makes the query for a source.
 */
public class QueryExpression {

    private static final Map<String, IQueryFactory> FACTORIES = new HashMap<String, IQueryFactory>();
    static {
        FACTORIES.put("jsonpath", body -> new JsonpathQuery(body));
        FACTORIES.put("js", body -> new JsQuery());
    }

    private final String type;
    private final String query;

    public QueryExpression(String expression) {
        String[] typeAndQuery = expression.split(":", 2);
        if (2 != typeAndQuery.length) {
            throw new IllegalArgumentException("Missing query type: " + expression);
        }
        this.type = typeAndQuery[0].trim();
        this.query = typeAndQuery[1];
    }

    /**
     * Makes the query of this expression's type over the source; an unknown type throws.
     */
    public QueryBase compile(String source) {
        IQueryFactory factory = FACTORIES.get(type);
        if (null == factory) {
            throw new IllegalArgumentException("Unknown query type: " + type);
        }
        return factory.createQuery(source);
    }

    public String getQuery() {
        return query;
    }

}
