/*
 * Supplies a MyBatis SqlSessionFactory to code that needs SQL sessions.
 */
package com.github.dormevel.query;

import org.apache.ibatis.session.SqlSessionFactory;

public interface ISqlSessionFactoryProvider {
    public SqlSessionFactory getSqlSessionFactory();
}
