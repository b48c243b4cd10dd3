-- The project's own parameter table (route scm).
CREATE TABLE t_msbd_dbparam (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(255));
