-- Stand-in for the host platform: the host table that the project's given SQL reads on route sys.
CREATE TABLE t_bd_accountingsys_base (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
