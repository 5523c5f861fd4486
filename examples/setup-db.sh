#!/bin/sh
# Installs (when missing) and starts the local MariaDB, then creates the store databases
# (allonto; the tests may make allonto_test... databases) and the small Ensembl-shaped example database.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin -uroot status >/dev/null 2>&1 || service mariadb start
mysql -uroot < setup.sql
mysql -uroot < ensembl.sql
