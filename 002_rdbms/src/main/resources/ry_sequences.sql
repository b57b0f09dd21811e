-- The table that SequenceBookerDefault books id blocks in; a database using IdGenerator needs it.
CREATE TABLE ry_sequences (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  val BIGINT NOT NULL,
  step BIGINT NOT NULL
);
