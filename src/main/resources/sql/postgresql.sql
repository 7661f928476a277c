-- Module database pools in a PostgreSQL configuration database. Every instance type reads this
-- table. CDC_SMC_CONNSTRING is the pool's JDBC URL; CDC_SMC_DBTYPE is 1 Oracle, 2 MySQL,
-- 3 PostgreSQL; CDC_SMC_MAXCONN is the number of connections the pool opens.
CREATE TABLE "CDCCORE_SVC_MODULE_DB_CONFIG" (
	"CDC_SMC_KEY" VARCHAR(50) PRIMARY KEY,
	"CDC_SMC_CONNSTRING" VARCHAR(500) NOT NULL,
	"CDC_SMC_DBTYPE" INTEGER NOT NULL,
	"CDC_SMC_MAXCONN" INTEGER NOT NULL,
	"CDC_SMC_REGISTERED" VARCHAR(50)
);
