package com.github.dormevel.query;

/**
 * A query bound to its source, answered for each query text.
 */
public abstract class QueryBase {

    public abstract Object query(String query, Object... params);

}
