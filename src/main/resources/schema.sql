CREATE TABLE IF NOT EXISTS incident (
  id text PRIMARY KEY,
  start_time text,
  end_time text,
  root_cause text,
  probable_root_cause text NOT NULL DEFAULT 'NA'
);
