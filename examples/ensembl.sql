-- A small Ensembl-shaped database for Ensembl2owl (run by setup-db.sh, as root).
-- Tables and columns are exactly those that Ensembl2owl's three queries use.
-- Stable ids, FlyBase keys and names follow the shape of Ensembl Drosophila data; the
-- pairings, positions and descriptions are made up for the example.
--
-- One difference from a real Ensembl schema: external_db_id sits in object_xref, not in xref.
-- The gene and transcript queries join xref twice (xref1, xref2) and then
-- "external_db USING (external_db_id)"; with the column in xref, MariaDB 10.11 refuses them:
--   ERROR 1052 (23000): Column 'external_db_id' in FROM is ambiguous
-- With the column in object_xref only, all three queries run unchanged. An object_xref row
-- carries the database of the xref it links.

DROP DATABASE IF EXISTS ensembl_example;
CREATE DATABASE ensembl_example CHARACTER SET utf8;
USE ensembl_example;

CREATE TABLE seq_region (
  seq_region_id INT UNSIGNED NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL
);

CREATE TABLE gene (
  gene_id INT UNSIGNED NOT NULL PRIMARY KEY,
  seq_region_id INT UNSIGNED NOT NULL,
  seq_region_start INT UNSIGNED NOT NULL,
  seq_region_end INT UNSIGNED NOT NULL,
  seq_region_strand TINYINT NOT NULL,
  display_xref_id INT UNSIGNED,
  description TEXT
);

CREATE TABLE gene_stable_id (
  gene_id INT UNSIGNED NOT NULL PRIMARY KEY,
  stable_id VARCHAR(128) NOT NULL
);

CREATE TABLE transcript (
  transcript_id INT UNSIGNED NOT NULL PRIMARY KEY,
  gene_id INT UNSIGNED NOT NULL,
  display_xref_id INT UNSIGNED
);

CREATE TABLE transcript_stable_id (
  transcript_id INT UNSIGNED NOT NULL PRIMARY KEY,
  stable_id VARCHAR(128) NOT NULL
);

CREATE TABLE translation (
  translation_id INT UNSIGNED NOT NULL PRIMARY KEY,
  transcript_id INT UNSIGNED NOT NULL
);

CREATE TABLE translation_stable_id (
  translation_id INT UNSIGNED NOT NULL PRIMARY KEY,
  stable_id VARCHAR(128) NOT NULL
);

CREATE TABLE external_db (
  external_db_id INT UNSIGNED NOT NULL PRIMARY KEY,
  db_name VARCHAR(27) NOT NULL
);

CREATE TABLE xref (
  xref_id INT UNSIGNED NOT NULL PRIMARY KEY,
  dbprimary_acc VARCHAR(40) NOT NULL,
  display_label VARCHAR(128) NOT NULL
);

CREATE TABLE object_xref (
  object_xref_id INT UNSIGNED NOT NULL PRIMARY KEY,
  ensembl_id INT UNSIGNED NOT NULL,
  ensembl_object_type ENUM('gene','transcript','translation') NOT NULL,
  xref_id INT UNSIGNED NOT NULL,
  external_db_id INT UNSIGNED NOT NULL
);

INSERT INTO seq_region VALUES (1, '2L'), (2, 'X');

-- EMBL, GO and protein_id xrefs are dropped by Ensembl2owl; Uniprot/SPTREMBL is kept as an
-- anonymous Dbxref (no LSID), written under db Uniprot_SPTREMBL.
INSERT INTO external_db VALUES
  (1, 'flybase_gene_id'),
  (2, 'flybase_transcript_id'),
  (3, 'flybase_polypeptide_id'),
  (4, 'EMBL'),
  (5, 'GO'),
  (6, 'Uniprot/SPTREMBL'),
  (7, 'protein_id');

-- gene_id, seq_region_id, start, end, strand, display_xref_id, description
-- CG4889 has no description, CG1225 no display xref (so no symbol).
INSERT INTO gene VALUES
  (1, 1, 175000, 177500, 1, 1, 'arc'),
  (2, 1, 2150000, 2153400, -1, 2, 'example serine protease [Source:FlyBase;Acc:FBgn0000094]'),
  (3, 2, 910000, 912800, 1, 3, 'example kinase'),
  (4, 2, 5400000, 5406100, -1, 4, NULL),
  (5, 2, 8800000, 8801900, 1, NULL, 'example transporter');
INSERT INTO gene_stable_id VALUES
  (1, 'CG6741'), (2, 'CG5390'), (3, 'CG5686'), (4, 'CG4889'), (5, 'CG1225');

INSERT INTO transcript VALUES
  (1, 1, 11), (2, 2, 12), (3, 2, 13), (4, 3, 14), (5, 4, 15), (6, 5, 16);
INSERT INTO transcript_stable_id VALUES
  (1, 'CG6741-RA'), (2, 'CG5390-RA'), (3, 'CG5390-RB'), (4, 'CG5686-RA'), (5, 'CG4889-RA'),
  (6, 'CG1225-RA');

INSERT INTO translation VALUES (1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6);
INSERT INTO translation_stable_id VALUES
  (1, 'CG6741-PA'), (2, 'CG5390-PA'), (3, 'CG5390-PB'), (4, 'CG5686-PA'), (5, 'CG4889-PA'),
  (6, 'CG1225-PA');

INSERT INTO xref VALUES
  -- genes (the FlyBase xref is also the display xref)
  (1, 'FBgn0000008', 'a'),
  (2, 'FBgn0000094', 'ex94'),
  (3, 'FBgn0000065', 'ex65'),
  (4, 'FBgn0000048', 'ex48'),
  (5, 'FBgn0001225', 'ex1225'),
  (6, 'AE003590', 'AE003590'),
  (7, 'GO:0005737', 'GO:0005737'),
  -- transcripts
  (11, 'FBtr0000008', 'a-RA'),
  (12, 'FBtr0000094', 'ex94-RA'),
  (13, 'FBtr0000095', 'ex94-RB'),
  (14, 'FBtr0000065', 'ex65-RA'),
  (15, 'FBtr0000048', 'ex48-RA'),
  (16, 'FBtr0001225', 'ex1225-RA'),
  -- translations
  (21, 'FBpp0000008', 'a-PA'),
  (22, 'FBpp0000094', 'ex94-PA'),
  (23, 'FBpp0000095', 'ex94-PB'),
  (24, 'FBpp0000065', 'ex65-PA'),
  (25, 'FBpp0000048', 'ex48-PA'),
  (26, 'FBpp0001225', 'ex1225-PA'),
  (27, 'Q9VX12', 'Q9VX12'),
  (28, 'AAF52431', 'AAF52431'),
  -- a gene xref whose database (8) external_db lacks: Ensembl2owl leaves it out
  (29, 'X0005390', 'X0005390');

-- object_xref_id, ensembl_id, ensembl_object_type, xref_id, external_db_id
INSERT INTO object_xref VALUES
  (1, 1, 'gene', 1, 1),
  (2, 2, 'gene', 2, 1),
  (3, 2, 'gene', 6, 4),
  (4, 2, 'gene', 7, 5),
  (5, 3, 'gene', 3, 1),
  (6, 4, 'gene', 4, 1),
  (7, 5, 'gene', 5, 1),
  (8, 2, 'gene', 29, 8),
  (11, 1, 'transcript', 11, 2),
  (12, 2, 'transcript', 12, 2),
  (13, 3, 'transcript', 13, 2),
  (14, 4, 'transcript', 14, 2),
  (15, 5, 'transcript', 15, 2),
  (16, 6, 'transcript', 16, 2),
  (21, 1, 'translation', 21, 3),
  (22, 2, 'translation', 22, 3),
  (23, 2, 'translation', 27, 6),
  (24, 3, 'translation', 23, 3),
  (25, 4, 'translation', 24, 3),
  (26, 4, 'translation', 28, 7),
  (27, 5, 'translation', 25, 3),
  (28, 6, 'translation', 26, 3);

CREATE USER IF NOT EXISTS 'anonymous'@'localhost' IDENTIFIED BY '';
CREATE USER IF NOT EXISTS 'anonymous'@'127.0.0.1' IDENTIFIED BY '';
GRANT SELECT ON ensembl_example.* TO 'anonymous'@'localhost';
GRANT SELECT ON ensembl_example.* TO 'anonymous'@'127.0.0.1';
