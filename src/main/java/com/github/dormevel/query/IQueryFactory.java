/*
 * Creates a query object over a given body text.
 */
package com.github.dormevel.query;

public interface IQueryFactory {
    public QueryBase createQuery(String body);
}
