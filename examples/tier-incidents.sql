INSERT INTO incident (id, start_time, end_time, root_cause, probable_root_cause) VALUES
  ('T7', '2026-12-16 11:00:00', '2026-12-16 11:25:00', 'Tier7 degraded', 'Error Rate|Tier7|12.5|2026-12-16 11:01:00'),
  ('T3T7', '2026-12-16 11:00:00', '2026-12-16 11:20:00', 'Server3 slow', 'Response Time|Tier7>Server3|1900|2026-12-16 11:01:00'),
  ('T5T7', '2026-12-16 11:03:00', '2026-12-16 11:10:00', 'Server5 slow', 'NA')
ON CONFLICT (id) DO NOTHING;
