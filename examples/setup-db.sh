#!/bin/sh
# Installs (when missing) and starts the local MariaDB, then creates the store databases
# (allonto, allonto_test for the tests) and the small Ensembl-shaped example database.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin -uroot status >/dev/null 2>&1 || service mariadb start
mysql -uroot < setup.sql
mysql -uroot < ensembl.sql
