-- Stand-in for the two upstream input tables that other jobs fill (not in this repository):
-- demo_final_combine_data (training rows) and demo_feature_result_data (the rows to score), cdt 20261201.
DROP TABLE IF EXISTS demo_final_combine_data;
CREATE TABLE demo_final_combine_data (
keyword string, scid_albumid string, scid string, choric_singer string, songname string,
num double, gradelog double, is_vip double, single double, choric double, timelength double,
final_ownercount double, final_playcount double, final_audio_play_all double,
final_audio_full_play_all double, final_audio_play_first90days double,
final_audio_full_play_first90days double, final_audio_download_all double,
final_audio_comment double, sorts double, sort_offset double, edit_sort double, bi_sort double,
final_search_cnt double, final_local_cnt double, final_diff double, xiaoyin double, danqu double,
pianduan double, banzou double, undo double, hunyin double, yousheng double, lingsheng double,
chunyinyue double, dj double, xianchang double, quyi double, guagnchangwu double, xiju double
) PARTITIONED BY (cdt string) STORED AS TEXTFILE;
INSERT INTO demo_final_combine_data PARTITION (cdt='20261201') VALUES
('love', '101_1', '101', 'Ann', 'Love Song', 9000, 4, 1, 1, 0, 240, 9000, 90000, 180000, 90000, 30000, 22500, 4500, 1800, 1, 0, 1, 2, 18000, 3000, 12, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '102_1', '102', 'Bob', 'Love Me', 300, 2, 0, 1, 0, 200, 300, 3000, 6000, 3000, 1000, 750, 150, 60, 2, 0, 2, 3, 600, 100, 400, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '103_2', '103', 'Cid', 'Lovers', 5, 0, 0, 0, 0, 180, 5, 50, 100, 50, 16, 12, 2, 1, 3, 0, 3, 4, 10, 1, 800, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '104_2', '104', 'Dee', 'Love Live', 80, 1, 0, 1, 0, 210, 80, 800, 1600, 800, 266, 200, 40, 16, 4, 0, 4, 5, 160, 26, 25, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('rain', '201_1', '201', 'Eve', 'Rain', 7000, 4, 1, 1, 0, 230, 7000, 70000, 140000, 70000, 23333, 17500, 3500, 1400, 1, 0, 1, 2, 14000, 2333, 500, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('rain', '202_1', '202', 'Fay', 'Rainy Day', 200, 2, 0, 1, 0, 190, 200, 2000, 4000, 2000, 666, 500, 100, 40, 2, 0, 2, 3, 400, 66, 10, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0),
('rain', '203_3', '203', 'Gus', 'Rain Live', 3, 0, 0, 0, 0, 300, 3, 30, 60, 30, 10, 7, 1, 0, 3, 0, 3, 4, 6, 1, 900, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0),
('sun', '301_1', '301', 'Hal', 'Sunrise', 5000, 4, 1, 1, 0, 220, 5000, 50000, 100000, 50000, 16666, 12500, 2500, 1000, 1, 0, 1, 2, 10000, 1666, 300, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('sun', '302_1', '302', 'Ivy', 'Sunny', 100, 2, 0, 1, 0, 250, 100, 1000, 2000, 1000, 333, 250, 50, 20, 2, 0, 2, 3, 200, 33, 5, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0),
('sun', '303_2', '303', 'Jon', 'Sunset', 2, 0, 0, 0, 0, 260, 2, 20, 40, 20, 6, 5, 1, 0, 3, 0, 3, 4, 4, 0, 700, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0),
('sun', '304_3', '304', 'Kay', 'Sun Null', 50, 1, 0, 1, 0, NULL, 50, 500, 1000, 500, 166, 125, 25, 10, 4, 0, 4, 5, 100, 16, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0);
DROP TABLE IF EXISTS demo_feature_result_data;
CREATE TABLE demo_feature_result_data (
keyword string, scid_albumid string, scid string, choric_singer string, songname string,
num double, is_vip double, single double, choric double, timelength double,
final_ownercount double, final_playcount double, final_audio_play_all double,
final_audio_full_play_all double, final_audio_play_first90days double,
final_audio_full_play_first90days double, final_audio_download_all double,
final_audio_comment double, sorts double, sort_offset double, edit_sort double, bi_sort double,
final_search_cnt double, final_local_cnt double, final_diff double, xiaoyin double, danqu double,
pianduan double, banzou double, undo double, hunyin double, yousheng double, lingsheng double,
chunyinyue double, dj double, xianchang double, quyi double, guagnchangwu double, xiju double
) PARTITIONED BY (cdt string) STORED AS TEXTFILE;
INSERT INTO demo_feature_result_data PARTITION (cdt='20261201') VALUES
('love', '101_1', '101', 'Ann', 'Love Song', 10000, 1, 1, 0, 240, 10000, 100000, 200000, 100000, 33333, 25000, 5000, 2000, 1, 0, 1, 2, 20000, 3333, 13, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '102_1', '102', 'Bob', 'Love Me', 100, 0, 1, 0, 200, 100, 1000, 2000, 1000, 333, 250, 50, 20, 2, 0, 2, 3, 200, 33, 401, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '103_2', '103', 'Cid', 'Lovers', 1, 0, 0, 0, 180, 1, 10, 20, 10, 3, 2, 0, 0, 3, 0, 3, 4, 2, 0, 801, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '104_2', '104', 'Dee', 'Love Live', 0, 0, 1, 0, 210, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4, 5, 0, 0, 26, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('love', '105_3', '105', 'Nia', 'Love Null', 1000, 0, 1, 0, NULL, 1000, 10000, 20000, 10000, 3333, 2500, 500, 200, 5, 0, 5, 6, 2000, 333, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),
('sun', '301_1', '301', 'Hal', 'Sunrise', 1000, 1, 1, 0, 220, 1000, 10000, 20000, 10000, 3333, 2500, 500, 200, 1, 0, 1, 2, 2000, 333, 301, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('sun', '302_1', '302', 'Ivy', 'Sunny', 10, 0, 1, 0, 250, 10, 100, 200, 100, 33, 25, 5, 2, 2, 0, 2, 3, 20, 3, 6, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0),
('rain', '201_1', '201', 'Eve', 'Rain', 2, 1, 1, 0, 230, 2, 20, 40, 20, 6, 5, 1, 0, 1, 0, 1, 2, 4, 0, 501, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('ones', '401_1', '401', 'Kim', 'One', 1, 0, 1, 0, 200, 1, 10, 20, 10, 3, 2, 0, 0, 1, 0, 1, 2, 2, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0),
('ones', '402_1', '402', 'Lou', 'One More', 1, 0, 1, 0, 210, 1, 10, 20, 10, 3, 2, 0, 0, 2, 0, 2, 3, 2, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0),
('ones', '403_1', '403', 'Max', 'One Live', 1, 0, 0, 0, 220, 1, 10, 20, 10, 3, 2, 0, 0, 3, 0, 3, 4, 2, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
