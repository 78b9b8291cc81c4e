-- Tables of the MOVE beans (023_ejb), for H2 in its PostgreSQL mode: each entity x has its
-- table x, its properties in xproperty (subId, name, value) and its indexed properties in
-- xindexproperty.
-- The beans write the table "user" and the column index without quotes.
CREATE TABLE world (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), type VARCHAR(255));
CREATE TABLE worldproperty (subId VARCHAR(255), name VARCHAR(255), value VARCHAR(4000));
CREATE TABLE worldindexproperty (subId VARCHAR(255), name VARCHAR(255), index INTEGER, value VARCHAR(4000));
CREATE TABLE place (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), type VARCHAR(255), description VARCHAR(255), worldId VARCHAR(255));
CREATE TABLE placeproperty (subId VARCHAR(255), name VARCHAR(255), value VARCHAR(4000));
CREATE TABLE placeindexproperty (subId VARCHAR(255), name VARCHAR(255), index INTEGER, value VARCHAR(4000));
CREATE TABLE thing (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), placeId VARCHAR(255), toolId VARCHAR(255));
CREATE TABLE thingproperty (subId VARCHAR(255), name VARCHAR(255), value VARCHAR(4000));
CREATE TABLE thingindexproperty (subId VARCHAR(255), name VARCHAR(255), index INTEGER, value VARCHAR(4000));
CREATE TABLE tool (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), type VARCHAR(255));
CREATE TABLE toolproperty (subId VARCHAR(255), name VARCHAR(255), value VARCHAR(4000));
CREATE TABLE toolindexproperty (subId VARCHAR(255), name VARCHAR(255), index INTEGER, value VARCHAR(4000));
CREATE TABLE "user" (login VARCHAR(255) PRIMARY KEY, password VARCHAR(255), role VARCHAR(255));
CREATE TABLE userproperty (subId VARCHAR(255), name VARCHAR(255), value VARCHAR(4000));
CREATE TABLE userindexproperty (subId VARCHAR(255), name VARCHAR(255), index INTEGER, value VARCHAR(4000));
