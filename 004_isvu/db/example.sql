-- Example data for the print server and its admin GUI. Load it after schema.sql with
--   psql -d isvu -v ip=<this machine's address> -v port=<print port> -v korisnik=<database user> -f example.sql
INSERT INTO orgJed VALUES (1, 'Sveučilište u Zagrebu', NULL), (36, 'Fakultet elektrotehnike i računarstva', 1),
  (67, 'Filozofski fakultet', 1);
INSERT INTO rtOrgJed VALUES (1, 36, :'korisnik', NULL), (1, 67, :'korisnik', NULL);
INSERT INTO _client VALUES (:'ip', 'Print server referade', 'D');
INSERT INTO CPRacunalo VALUES (:'ip', NULL, 'Linux');
INSERT INTO printServer (IPAdresaPrintServer, port, sifVU) VALUES (:'ip', :port, 36);
INSERT INTO printer VALUES ('PDF', 'PDF printer (CUPS)', :'ip');
INSERT INTO studomat VALUES ('STUDOMAT1', :'ip');
INSERT INTO printSync VALUES ('STUDOMAT1', 1234);
INSERT INTO student VALUES ('0036123456', 'Ana', 'Horvat');
INSERT INTO potvrda VALUES (1, 'Potvrda o statusu studenta');
INSERT INTO svrhaPotvrde VALUES (1, 'ostvarivanje prava na zdravstveno osiguranje');
