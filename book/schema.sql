-- Schema of a book database, as read by the app's queries.
-- Several tables are read by column position (SELECT * / DISTINCT *): keep the column order as
-- written. Column names are case-sensitive for the app (Cursor.getColumnIndex). A name must not
-- appear in two tables that one query joins unless the query qualifies it.
-- The app opens the file read-only and never writes it; no android_metadata table is needed.

CREATE TABLE books (id INTEGER, title TEXT, description TEXT, base_width INTEGER, base_height INTEGER,
  version INTEGER, version_name TEXT);
CREATE TABLE pages (id INTEGER, identifier TEXT, book_id INTEGER, width INTEGER, height INTEGER,
  page_number INTEGER, additional_info TEXT NOT NULL DEFAULT '');
-- name: language name (preference Main.CurrentLanguage, default R.string.DefaultLanguageName);
-- description: the name shown to the user.
CREATE TABLE filters (id INTEGER, name TEXT, description TEXT, language_filter INTEGER, sort_order INTEGER);
CREATE TABLE pages_filters (page_id INTEGER, filter_id INTEGER);
CREATE TABLE filter_options (filter_id INTEGER, key TEXT, is_on INTEGER);
CREATE TABLE book_options (book_id INTEGER, key TEXT, is_on INTEGER);
CREATE TABLE elements (id INTEGER, identifier TEXT, type INTEGER, page_id INTEGER, z_order INTEGER,
  x REAL, y REAL, width REAL, height REAL, rotation REAL, loading_priority INTEGER, alpha REAL,
  for_ipad_only INTEGER, additional_info TEXT, parent_element_id INTEGER);
CREATE TABLE elements_filters (element_id INTEGER, filter_id INTEGER);
CREATE TABLE comics_effects (element_id INTEGER, parallaxEnabled INTEGER, parallaxIntensity INTEGER);
CREATE TABLE element_group (element_id INTEGER, page_id INTEGER, group_order INTEGER);
-- id is the id the app uses; unique_id is the row key (page_thumbs.asset_id points at it).
-- type: MIME-like (image/png, text/plain, audio/mpeg, ...). content: the bytes of the asset.
CREATE TABLE assets (unique_id INTEGER PRIMARY KEY, id INTEGER, identifier TEXT, type TEXT, width REAL,
  height REAL, duration REAL, scale REAL NOT NULL DEFAULT 1.0, filename TEXT, content BLOB,
  additional_info TEXT);
CREATE TABLE elements_assets (element_id INTEGER, asset_id INTEGER, sort_order INTEGER,
  additional_info TEXT NOT NULL DEFAULT '');
-- command: a page number, a URL, play;<x>;<asset additional_info>, hide sibling, ...
CREATE TABLE basic_interactions (id INTEGER, element_id INTEGER, playable INTEGER, stoppable INTEGER,
  draggable INTEGER, priority INTEGER, command TEXT);
CREATE TABLE animation_options (id INTEGER, element_id INTEGER, frame_interval INTEGER, loop INTEGER,
  loop_interval INTEGER, freezes_when_done INTEGER, auto_start INTEGER);
CREATE TABLE audio_options (element_id INTEGER, loop INTEGER, auto_start INTEGER);
CREATE TABLE event_trigger_options (id INTEGER, element_id INTEGER, autostart INTEGER, repeat INTEGER,
  target_identifiers TEXT NOT NULL, options TEXT);
CREATE TABLE viewports (id INTEGER, page_id INTEGER, identifier TEXT, x REAL, y REAL, width REAL, height REAL);
-- One row per spoken word: start and duration in seconds, location and length in characters.
CREATE TABLE text_timings (id INTEGER, element_id INTEGER, identifier TEXT, start REAL, duration REAL,
  location INTEGER, length INTEGER, execution_time INTEGER, command TEXT NOT NULL DEFAULT '');
-- Read joined with assets (on asset_id = assets.id): its other columns must not share a name with
-- an assets column. name/location/length match the word's text_timings row; x, y, width, height
-- are a box in page base coordinates. parent_sub_text_id: 0 for a word, else the id of its word.
CREATE TABLE sub_texts (id INTEGER, element_id INTEGER, parent_sub_text_id INTEGER NOT NULL DEFAULT 0,
  asset_id INTEGER, name TEXT, location INTEGER, length INTEGER, x REAL, y REAL, width REAL, height REAL);
-- status: 0 base font and colour, 1 selected word, 2 playing word. font_id = assets.id and
-- font_name = assets.identifier of the font asset; color_foreground as #RRGGBB.
CREATE TABLE text_attributes (id INTEGER, asset_id INTEGER, location INTEGER, length INTEGER, font_id INTEGER,
  font_name TEXT, point_size REAL, point_height REAL, color_foreground TEXT NOT NULL, status INTEGER);
-- alignment: 0 left, 1 center, 2 right, 4 none.
CREATE TABLE paragraph_attributes (id INTEGER, asset_id INTEGER, location INTEGER, length INTEGER,
  alignment INTEGER, first_indent INTEGER, heading_level INTEGER, list_level INTEGER);
CREATE TABLE page_thumbs (id INTEGER, page_id INTEGER, asset_id INTEGER);
CREATE TABLE page_thumbs_filters (page_thumb_id INTEGER, filter_id INTEGER);
CREATE TABLE extra_modules (id INTEGER, book_id INTEGER, type_description TEXT);
CREATE TABLE extra_modules_assets (extra_module_id INTEGER, asset_id INTEGER, sort_order INTEGER);
