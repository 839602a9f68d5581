#!/bin/bash
# Starts the servers gframe needs on this machine: MariaDB (the MySQL config DB) on 127.0.0.1:3306
# with database gframe (user gframe/gframe, schema from cfg/sql/schema.sql), and ZooKeeper on
# 127.0.0.1:2181 from the org.apache.zookeeper jar that the build uses. Run from the project root.
set -e
cd "$(dirname "$0")/.."
RUN=${GFRAME_RUN_DIR:-/tmp/gframe-run}
mkdir -p "$RUN"

if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  # the program names its tables in upper and in lower case, so names are kept case-insensitive
  (mysqld_safe --user=mysql --bind-address=127.0.0.1 --lower-case-table-names=1 >"$RUN/mariadb.log" 2>&1 &)
  for i in $(seq 60); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS gframe;
  CREATE USER IF NOT EXISTS 'gframe'@'127.0.0.1' IDENTIFIED BY 'gframe';
  CREATE USER IF NOT EXISTS 'gframe'@'localhost' IDENTIFIED BY 'gframe';
  GRANT ALL ON gframe.* TO 'gframe'@'127.0.0.1'; GRANT ALL ON gframe.* TO 'gframe'@'localhost';"
if [ -f cfg/sql/schema.sql ]; then mariadb -uroot gframe < cfg/sql/schema.sql; fi

if ! (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt" >/dev/null
  (java -cp "$(cat "$RUN/cp.txt")" -Dzookeeper.admin.enableServer=false \
     org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$RUN/zkdata" >"$RUN/zk.log" 2>&1 &)
  for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null && break; sleep 1; done
  (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null || { cat "$RUN/zk.log"; exit 1; }
fi
echo "services up: MariaDB 127.0.0.1:3306 (gframe), ZooKeeper 127.0.0.1:2181"
