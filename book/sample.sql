-- Sample book on top of schema.sql: one language ("English"), three pages of base size 1024x768.
-- Media live in media/ beside this script. Their assets rows have content NULL and a filename;
-- the builder (src/test/java/com/welbebex/android/qbook/SampleBook.java) then fills content from
-- media/<filename>. Text assets hold their text inline.
-- Each page: a picture (type 1), a text element (type 300) with its text, narration, attributes
-- for statuses 0/1/2, a paragraph attribute and one text_timings and sub_texts row per word.
-- Page 1 also has a sound zone (type 100, element 13) and a link zone (type 500, element 14)
-- whose command 3 is the page number of page 3.
-- Ids: page p has id and page_number p; its elements are 10p+1 picture and 10p+2 text; its
-- assets 10p+1 picture, 10p+2 text and 10p+3 narration.

INSERT INTO books VALUES (1, 'Sample Book', 'A three-page sample book', 1024, 768, 1, '1.0');
INSERT INTO filters VALUES (1, 'English', 'English', 1, 1);
INSERT INTO book_options VALUES (1, 'recording', 1), (1, 'painting', 1);

-- shared assets: font, word audio, sound zone audio, two paint templates
INSERT INTO assets (id, identifier, type, width, height, duration, scale, filename, content, additional_info) VALUES
  (1, 'DejaVuSans', 'font/ttf', 0, 0, 0, 1.0, 'DejaVuSans.ttf', NULL, ''),
  (2, 'word', 'audio/mpeg', 0, 0, 0.2, 1.0, 'word.wav', NULL, ''),
  (3, 'chime', 'audio/mpeg', 0, 0, 0.5, 1.0, 'chime.wav', NULL, ''),
  (4, 'sketch1', 'image/png', 64, 48, 0, 1.0, 'sketch1.png', NULL, ''),
  (5, 'sketch2', 'image/png', 64, 48, 0, 1.0, 'sketch2.png', NULL, '');
INSERT INTO extra_modules VALUES (1, 1, 'paint');
INSERT INTO extra_modules_assets VALUES (1, 4, 1), (1, 5, 2);

-- page 1: "Page one. The cat sat." (5 words of 0.1 s, narration 0.5 s)
INSERT INTO pages VALUES (1, 'Page 1', 1, 1024, 768, 1, '');
INSERT INTO pages_filters VALUES (1, 1);
INSERT INTO elements VALUES
  (11, 'picture1', 1, 1, 0, 0, 0, 1024, 560, 0, 0, 1.0, 0, '', 0),
  (12, 'text1', 300, 1, 1, 40, 600, 944, 120, 0, 0, 1.0, 0, '', 0);
INSERT INTO elements_filters VALUES (11, 1), (12, 1);
INSERT INTO assets (id, identifier, type, width, height, duration, scale, filename, content, additional_info) VALUES
  (11, 'picture1', 'image/png', 64, 48, 0, 1.0, 'page1.png', NULL, ''),
  (12, 'text1', 'text/plain', 0, 0, 0, 1.0, NULL, CAST('Page one. The cat sat.' AS BLOB), ''),
  (13, 'narration1', 'audio/mpeg', 0, 0, 0.5, 1.0, 'narration1.wav', NULL, '');
INSERT INTO elements_assets VALUES (11, 11, 0, ''), (12, 12, 0, ''), (12, 13, 1, '');
INSERT INTO text_attributes VALUES
  (1, 12, 0, 22, 1, 'DejaVuSans', 32, 40, '#000000', 0),
  (2, 12, 0, 22, 1, 'DejaVuSans', 32, 40, '#CC0000', 1),
  (3, 12, 0, 22, 1, 'DejaVuSans', 32, 40, '#0055CC', 2);
INSERT INTO paragraph_attributes VALUES (1, 12, 0, 22, 0, 0, 0, 0);
INSERT INTO text_timings VALUES
  (1, 12, 'Page', 0.0, 0.1, 0, 4, 0, ''),
  (2, 12, 'one', 0.1, 0.1, 5, 3, 0, ''),
  (3, 12, 'The', 0.2, 0.1, 10, 3, 0, ''),
  (4, 12, 'cat', 0.3, 0.1, 14, 3, 0, ''),
  (5, 12, 'sat', 0.4, 0.1, 18, 3, 0, '');
-- word boxes: 18 px a character from the text element's left edge (40), 40 px high
INSERT INTO sub_texts VALUES
  (1, 12, 0, 2, 'Page', 0, 4, 40, 610, 72, 40),
  (2, 12, 0, 2, 'one', 5, 3, 130, 610, 54, 40),
  (3, 12, 0, 2, 'The', 10, 3, 220, 610, 54, 40),
  (4, 12, 0, 2, 'cat', 14, 3, 292, 610, 54, 40),
  (5, 12, 0, 2, 'sat', 18, 3, 364, 610, 54, 40);

-- page 2: "Page two. A dog ran by." (6 words of 0.1 s, narration 0.6 s)
INSERT INTO pages VALUES (2, 'Page 2', 1, 1024, 768, 2, '');
INSERT INTO pages_filters VALUES (2, 1);
INSERT INTO elements VALUES
  (21, 'picture2', 1, 2, 0, 0, 0, 1024, 560, 0, 0, 1.0, 0, '', 0),
  (22, 'text2', 300, 2, 1, 40, 600, 944, 120, 0, 0, 1.0, 0, '', 0);
INSERT INTO elements_filters VALUES (21, 1), (22, 1);
INSERT INTO assets (id, identifier, type, width, height, duration, scale, filename, content, additional_info) VALUES
  (21, 'picture2', 'image/png', 64, 48, 0, 1.0, 'page2.png', NULL, ''),
  (22, 'text2', 'text/plain', 0, 0, 0, 1.0, NULL, CAST('Page two. A dog ran by.' AS BLOB), ''),
  (23, 'narration2', 'audio/mpeg', 0, 0, 0.6, 1.0, 'narration2.wav', NULL, '');
INSERT INTO elements_assets VALUES (21, 21, 0, ''), (22, 22, 0, ''), (22, 23, 1, '');
INSERT INTO text_attributes VALUES
  (4, 22, 0, 23, 1, 'DejaVuSans', 32, 40, '#000000', 0),
  (5, 22, 0, 23, 1, 'DejaVuSans', 32, 40, '#CC0000', 1),
  (6, 22, 0, 23, 1, 'DejaVuSans', 32, 40, '#0055CC', 2);
INSERT INTO paragraph_attributes VALUES (2, 22, 0, 23, 0, 0, 0, 0);
INSERT INTO text_timings VALUES
  (6, 22, 'Page', 0.0, 0.1, 0, 4, 0, ''),
  (7, 22, 'two', 0.1, 0.1, 5, 3, 0, ''),
  (8, 22, 'A', 0.2, 0.1, 10, 1, 0, ''),
  (9, 22, 'dog', 0.3, 0.1, 12, 3, 0, ''),
  (10, 22, 'ran', 0.4, 0.1, 16, 3, 0, ''),
  (11, 22, 'by', 0.5, 0.1, 20, 2, 0, '');
-- word boxes: 18 px a character from the text element's left edge (40), 40 px high
INSERT INTO sub_texts VALUES
  (6, 22, 0, 2, 'Page', 0, 4, 40, 610, 72, 40),
  (7, 22, 0, 2, 'two', 5, 3, 130, 610, 54, 40),
  (8, 22, 0, 2, 'A', 10, 1, 220, 610, 18, 40),
  (9, 22, 0, 2, 'dog', 12, 3, 256, 610, 54, 40),
  (10, 22, 0, 2, 'ran', 16, 3, 328, 610, 54, 40),
  (11, 22, 0, 2, 'by', 20, 2, 400, 610, 36, 40);

-- page 3: "Page three. The end." (4 words of 0.1 s, narration 0.4 s)
INSERT INTO pages VALUES (3, 'Page 3', 1, 1024, 768, 3, '');
INSERT INTO pages_filters VALUES (3, 1);
INSERT INTO elements VALUES
  (31, 'picture3', 1, 3, 0, 0, 0, 1024, 560, 0, 0, 1.0, 0, '', 0),
  (32, 'text3', 300, 3, 1, 40, 600, 944, 120, 0, 0, 1.0, 0, '', 0);
INSERT INTO elements_filters VALUES (31, 1), (32, 1);
INSERT INTO assets (id, identifier, type, width, height, duration, scale, filename, content, additional_info) VALUES
  (31, 'picture3', 'image/png', 64, 48, 0, 1.0, 'page3.png', NULL, ''),
  (32, 'text3', 'text/plain', 0, 0, 0, 1.0, NULL, CAST('Page three. The end.' AS BLOB), ''),
  (33, 'narration3', 'audio/mpeg', 0, 0, 0.4, 1.0, 'narration3.wav', NULL, '');
INSERT INTO elements_assets VALUES (31, 31, 0, ''), (32, 32, 0, ''), (32, 33, 1, '');
INSERT INTO text_attributes VALUES
  (7, 32, 0, 20, 1, 'DejaVuSans', 32, 40, '#000000', 0),
  (8, 32, 0, 20, 1, 'DejaVuSans', 32, 40, '#CC0000', 1),
  (9, 32, 0, 20, 1, 'DejaVuSans', 32, 40, '#0055CC', 2);
INSERT INTO paragraph_attributes VALUES (3, 32, 0, 20, 0, 0, 0, 0);
INSERT INTO text_timings VALUES
  (12, 32, 'Page', 0.0, 0.1, 0, 4, 0, ''),
  (13, 32, 'three', 0.1, 0.1, 5, 5, 0, ''),
  (14, 32, 'The', 0.2, 0.1, 12, 3, 0, ''),
  (15, 32, 'end', 0.3, 0.1, 16, 3, 0, '');
-- word boxes: 18 px a character from the text element's left edge (40), 40 px high
INSERT INTO sub_texts VALUES
  (12, 32, 0, 2, 'Page', 0, 4, 40, 610, 72, 40),
  (13, 32, 0, 2, 'three', 5, 5, 130, 610, 90, 40),
  (14, 32, 0, 2, 'The', 12, 3, 256, 610, 54, 40),
  (15, 32, 0, 2, 'end', 16, 3, 328, 610, 54, 40);

-- page 1: sound zone (tap plays chime.wav once) and link zone to page 3
INSERT INTO elements VALUES
  (13, 'sound1', 100, 1, 2, 904, 40, 80, 80, 0, 0, 1.0, 0, '', 0),
  (14, 'link1', 500, 1, 2, 40, 40, 160, 80, 0, 0, 1.0, 0, '', 0);
INSERT INTO elements_filters VALUES (13, 1), (14, 1);
INSERT INTO elements_assets VALUES (13, 3, 0, '');
INSERT INTO audio_options VALUES (13, 0, 0);
INSERT INTO basic_interactions VALUES (1, 14, 1, 0, 0, 0, '3');
