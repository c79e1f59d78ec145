-- Views of the web schema (there is no view/web folder, so they sit with its procedures).

CREATE OR REPLACE VIEW web.entityView_pageContent AS
	SELECT * FROM web.entityView_pageContents;

-- The name an app user is shown by: its own, its Facebook name, else its user name.
CREATE OR REPLACE VIEW web.view_appUserNames AS
	SELECT u.id AS appUserId, COALESCE(NULLIF(u.name, ''), fb.name, u.username) AS name
		FROM web.appUsers AS u
		LEFT JOIN web.facebookNameCache AS fb ON fb.uid = u.facebookUid;

-- Files in an album that is hidden.
CREATE OR REPLACE VIEW web.view_albumHiddenFiles AS
	SELECT t.fileId FROM web.rel_fileTags AS t, web.webAlbums AS a WHERE t.contextId = a.id AND a.hidden = 1;

-- Files that visitors have reported; they stay out of galleries.
CREATE OR REPLACE VIEW web.view_badWebFileIds AS
	SELECT id AS badWebFileId FROM web.webFiles WHERE reports > 0;
