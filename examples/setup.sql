CREATE DATABASE IF NOT EXISTS allonto CHARACTER SET utf8;
DROP DATABASE IF EXISTS allonto_test;
CREATE DATABASE allonto_test CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'allonto'@'localhost' IDENTIFIED BY 'allonto';
GRANT ALL PRIVILEGES ON allonto.* TO 'allonto'@'localhost';
GRANT ALL PRIVILEGES ON allonto_test.* TO 'allonto'@'localhost';
CREATE USER IF NOT EXISTS 'anonymous'@'localhost' IDENTIFIED BY '';
CREATE USER IF NOT EXISTS 'anonymous'@'127.0.0.1' IDENTIFIED BY '';
