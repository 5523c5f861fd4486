CREATE DATABASE IF NOT EXISTS allonto CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'allonto'@'localhost' IDENTIFIED BY 'allonto';
GRANT ALL PRIVILEGES ON allonto.* TO 'allonto'@'localhost';
-- the tests make and drop their own databases allonto_test...
GRANT ALL PRIVILEGES ON `allonto\_test%`.* TO 'allonto'@'localhost';
