-- ISVU print server (004_isvu): the tables that the code uses and the procedures that it calls.
-- The code was written for Informix; this is the PostgreSQL form. Load it into an empty database:
--   psql -d isvu -f 004_isvu/db/schema.sql

-- Ustanove (organizacijske jedinice) i prava korisnika na njima
CREATE TABLE orgJed (
  sifOrgJed INTEGER PRIMARY KEY,
  nazOrgJed VARCHAR(150) NOT NULL,
  sifGenOrgJed INTEGER REFERENCES orgJed);
CREATE TABLE rtOrgJed (
  oznOsoba INTEGER NOT NULL,
  sifOrgJed INTEGER NOT NULL REFERENCES orgJed,
  login_name VARCHAR(32) NOT NULL,
  deflogin_name VARCHAR(32),
  PRIMARY KEY (oznOsoba, sifOrgJed));
CREATE TABLE CPFunkcijaUGrupa (
  sifFunkcijaUISVU INTEGER NOT NULL,
  sifGrupa INTEGER NOT NULL,
  PRIMARY KEY (sifFunkcijaUISVU, sifGrupa));
CREATE TABLE CPOsobaUstFunkcija (
  oznOsoba INTEGER NOT NULL,
  sifOrgJed INTEGER NOT NULL REFERENCES orgJed,
  sifFunkcijaUISVU INTEGER NOT NULL,
  datumOd DATE NOT NULL,
  datumDo DATE);
CREATE TABLE grupa (
  sifGrupa INTEGER PRIMARY KEY,
  roleName VARCHAR(32) NOT NULL);
CREATE TABLE osoba (
  oznOsoba INTEGER PRIMARY KEY,
  titula VARCHAR(30));
CREATE TABLE ocjenaZaVU (
  sifVU INTEGER NOT NULL REFERENCES orgJed,
  kratOcjenaZaVU VARCHAR(10) NOT NULL,
  sifOcjena SMALLINT NOT NULL,
  PRIMARY KEY (sifVU, kratOcjenaZaVU));
CREATE TABLE razStudij (
  sifRazStudij SMALLINT PRIMARY KEY,
  izgledDokumenata SMALLINT NOT NULL);
-- The Informix catalogue table that one-row queries read from
CREATE VIEW systables AS SELECT 1 AS tabid;
-- Its rows do not matter: the print server probes its connection with this table.
CREATE TABLE _padez (oznPadez CHAR(1) PRIMARY KEY);

-- Racunala i print serveri
CREATE SEQUENCE printServerID;
CREATE FUNCTION generirajUniqueIDPrintServer() RETURNS CHAR(9) AS $$
DECLARE id CHAR(9);
BEGIN
  LOOP
    id := 'PS' || lpad(nextval('printServerID')::text, 7, '0');
    EXIT WHEN NOT EXISTS (SELECT 1 FROM printServer WHERE IDprintserver = id);
  END LOOP;
  RETURN id;
END $$ LANGUAGE plpgsql;
CREATE TABLE _client (
  IPAdresa CHAR(15) PRIMARY KEY,
  description VARCHAR(100),
  useTunnel CHAR(1) NOT NULL DEFAULT 'D' CHECK (useTunnel IN ('D', 'N')));
CREATE TABLE CPRacunalo (
  IPAdresa CHAR(15) PRIMARY KEY REFERENCES _client,
  vncPwd VARCHAR(20),
  OS VARCHAR(30));
CREATE TABLE printServer (
  IPAdresaPrintServer CHAR(15) PRIMARY KEY REFERENCES CPRacunalo,
  IDprintserver CHAR(9) NOT NULL UNIQUE DEFAULT generirajUniqueIDPrintServer(),
  port SMALLINT NOT NULL,
  sifVU INTEGER REFERENCES orgJed);
CREATE TABLE printer (
  nazivPrinter VARCHAR(100) NOT NULL,
  opis VARCHAR(100),
  IPAdresaPrintServer CHAR(15) NOT NULL REFERENCES printServer,
  PRIMARY KEY (nazivPrinter, IPAdresaPrintServer));
CREATE TABLE studomat (
  IDStudomat VARCHAR(20) PRIMARY KEY,
  IPAdresaPrintServer CHAR(15) REFERENCES printServer);
CREATE TABLE printerUzStudomat (
  IPAdresaPrintServer CHAR(15) NOT NULL,
  IDStudomat VARCHAR(20) NOT NULL REFERENCES studomat,
  nazivPrinter VARCHAR(100) NOT NULL,
  PRIMARY KEY (IPAdresaPrintServer, IDStudomat, nazivPrinter),
  FOREIGN KEY (nazivPrinter, IPAdresaPrintServer) REFERENCES printer);
-- time: the moment of the request, as the Studomat sends it with the request
CREATE TABLE printSync (
  IDStudomat VARCHAR(20) NOT NULL REFERENCES studomat,
  time BIGINT NOT NULL);

-- Podaci za potvrde
CREATE TABLE student (
  JMBAG CHAR(10) PRIMARY KEY,
  ime VARCHAR(50) NOT NULL,
  prezime VARCHAR(50) NOT NULL);
CREATE TABLE potvrda (
  sifPotvrda INTEGER PRIMARY KEY,
  nazPotvrda VARCHAR(100) NOT NULL);
CREATE TABLE svrhaPotvrde (
  sifSvrhaPotvrde INTEGER PRIMARY KEY,
  nazSvrhaPotvrde VARCHAR(100) NOT NULL);

-- Procedure (EXECUTE PROCEDURE p(...) runs here as SELECT * FROM p(...))
CREATE FUNCTION setAuthorizationAndRole(login VARCHAR) RETURNS VOID AS $$
BEGIN
  EXECUTE format('SET SESSION AUTHORIZATION %I', login);
END $$ LANGUAGE plpgsql;
CREATE FUNCTION isSuperUser(dummy INTEGER) RETURNS SMALLINT AS $$
  SELECT CASE WHEN rolsuper THEN 1 ELSE 0 END::SMALLINT FROM pg_roles WHERE rolname = current_user
$$ LANGUAGE sql;
CREATE FUNCTION getOsobaTitula(ozn INTEGER, sifUstanova INTEGER, a INTEGER, b INTEGER) RETURNS VARCHAR AS $$
  SELECT titula FROM osoba WHERE oznOsoba = ozn
$$ LANGUAGE sql;
CREATE FUNCTION vratiECTSOcjenu(krat VARCHAR, vu INTEGER) RETURNS SMALLINT AS $$
  SELECT sifOcjena FROM ocjenaZaVU WHERE kratOcjenaZaVU = krat AND sifVU = vu
$$ LANGUAGE sql;
CREATE FUNCTION vratiLokalnuOcjenu(ocjena SMALLINT, vu INTEGER) RETURNS VARCHAR AS $$
  SELECT kratOcjenaZaVU FROM ocjenaZaVU WHERE sifOcjena = ocjena AND sifVU = vu LIMIT 1
$$ LANGUAGE sql;
CREATE FUNCTION getInitCapNiz(niz VARCHAR) RETURNS VARCHAR AS $$
  SELECT initcap(niz)
$$ LANGUAGE sql;
CREATE FUNCTION getIzgledDokumenata(raz SMALLINT) RETURNS SMALLINT AS $$
  SELECT izgledDokumenata FROM razStudij WHERE sifRazStudij = raz
$$ LANGUAGE sql;
-- The role of the first listed group that has one (16 group codes, NULL for none)
CREATE FUNCTION getRolaZaGrupe(VARIADIC grupe INTEGER[]) RETURNS VARCHAR AS $$
  SELECT g.roleName FROM grupa g, generate_subscripts(grupe, 1) i
   WHERE g.sifGrupa = grupe[i] ORDER BY i LIMIT 1
$$ LANGUAGE sql;
CREATE FUNCTION getRolaBezGrupe() RETURNS VARCHAR AS $$
  SELECT '_role0'::VARCHAR
$$ LANGUAGE sql;
CREATE FUNCTION srediDozvoleZaKorisnika(rola VARCHAR, login VARCHAR) RETURNS VOID AS $$
BEGIN
  EXECUTE format('GRANT %I TO %I', rola, login);
END $$ LANGUAGE plpgsql;
-- Informix kept synonyms and privileges per user; here the user's default role is set.
CREATE FUNCTION srediPrivSynZaKorisnika(rola VARCHAR, login VARCHAR) RETURNS VOID AS $$
BEGIN
  EXECUTE format('ALTER ROLE %I SET role = %I', login, rola);
END $$ LANGUAGE plpgsql;
-- The user sets a new password for the user that is logged in.
CREATE FUNCTION promijeniLozinku(lozinka VARCHAR) RETURNS VOID AS $$
BEGIN
  EXECUTE format('ALTER ROLE %I PASSWORD %L', session_user, lozinka);
END $$ LANGUAGE plpgsql;
