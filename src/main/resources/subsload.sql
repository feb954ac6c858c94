-- Schema and sample rows of the jdbc/SubsLoad database (H2), read by
-- com.bridatro.licencing.synchronization.DefaultSubsLoadDAO. The data source runs this script
-- on every new connection (INIT=RUNSCRIPT), so it only creates what is missing and merges rows.

-- Publisher products: the ACS resource each one gives access to, and its subscription model.
CREATE TABLE IF NOT EXISTS product (
    productcode        VARCHAR(32)  NOT NULL PRIMARY KEY,
    resourceid         VARCHAR(64)  NOT NULL,
    description        VARCHAR(255),
    subsmodel          VARCHAR(32),
    subscriptionbasis  VARCHAR(32),
    subscriptionperiod VARCHAR(16),
    volumecaption      VARCHAR(16),
    issuecaption       VARCHAR(16),
    originator         VARCHAR(64)  NOT NULL
);

-- Subscription models. Codes: rangetype DATE or VOLISS; content rules DATE, ROLLDAYS, CURRYEAR,
-- CURRVOL, VOLISS; access rules CURRDATE, PLUSDAYS, CURRYEAR, ENDGRACE, FOREVER; flags Y (yes)
-- or anything else (no); licencetype a LicenceType name; licenceid_template an ACS licence id.
CREATE TABLE IF NOT EXISTS subsmodelconfig (
    modelname            VARCHAR(32) NOT NULL PRIMARY KEY,
    rangetype            VARCHAR(8)  NOT NULL,
    startrulesubsdata    CHAR(1),
    startrule            VARCHAR(16),
    startspec            VARCHAR(32),
    startspec2           VARCHAR(32),
    startspec3           VARCHAR(32),
    endrulesubsdata      CHAR(1),
    endrule              VARCHAR(16),
    endspec              VARCHAR(32),
    endspec2             VARCHAR(32),
    endspec3             VARCHAR(32),
    accstartrulesubsdata CHAR(1),
    accstartrule         VARCHAR(16),
    accendrulesubsdata   CHAR(1),
    accendrule           VARCHAR(16),
    accendspec           VARCHAR(32),
    graceduration        INT,
    graceissues          INT,
    exsubsub             CHAR(1),
    exsubback            CHAR(1),
    exsubgrace           CHAR(1),
    licencetype          VARCHAR(16),
    licenceid_template   VARCHAR(64)
);

-- The journals of the ACS stand-in's seed (resources journalj1 and journalj2).
MERGE INTO product (productcode, resourceid, description, subsmodel, subscriptionbasis,
        subscriptionperiod, volumecaption, issuecaption, originator) KEY (productcode)
    VALUES ('J1-YEAR', 'journalj1', 'Journal of Examples, calendar year', 'CALENDAR', 'DATE',
        'year', 'Vol.', 'No.', 'publisher'),
    ('J2-VOLUME', 'journalj2', 'Annals of Testing, by volume', 'VOLUME', 'VOLISS',
        'year', 'Vol.', 'No.', 'publisher');

-- CALENDAR: a date model. Content and access dates come from the subscription; without them
-- access runs from today to the end of the current year. No grace.
-- VOLUME: a volume/issue model. Content volumes/issues and access dates come from the
-- subscription; three issues of grace after it ends.
MERGE INTO subsmodelconfig (modelname, rangetype,
        startrulesubsdata, startrule, startspec, startspec2, startspec3,
        endrulesubsdata, endrule, endspec, endspec2, endspec3,
        accstartrulesubsdata, accstartrule, accendrulesubsdata, accendrule, accendspec,
        graceduration, graceissues, exsubsub, exsubback, exsubgrace,
        licencetype, licenceid_template) KEY (modelname)
    VALUES ('CALENDAR', 'DATE',
        'Y', 'DATE', NULL, NULL, NULL,
        'Y', 'DATE', NULL, NULL, NULL,
        'Y', 'CURRDATE', 'Y', 'CURRYEAR', NULL,
        0, 0, 'Y', 'N', 'N',
        'FREE', NULL),
    ('VOLUME', 'VOLISS',
        'Y', 'VOLISS', NULL, NULL, NULL,
        'Y', 'VOLISS', NULL, NULL, NULL,
        'Y', 'CURRDATE', 'Y', 'ENDGRACE', NULL,
        0, 3, 'Y', 'N', 'Y',
        'FREE', NULL);
