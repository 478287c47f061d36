-- The sample database of the MaxReports web application: the tables its reports read,
-- the function its stored-procedure data source calls, the table its submit class writes.
drop table if exists sales_submit;
drop function if exists region_totals(varchar);
drop table if exists sales;

create table sales (
  id integer primary key,
  region varchar(20) not null,
  product varchar(40) not null,
  amount numeric(10,2) not null,
  sold_on date not null
);

insert into sales values
  (1, 'North', 'Green tea', 120.50, '2026-12-01'),
  (2, 'North', 'Coffee', 80.00, '2026-12-01'),
  (3, 'South', 'Green tea', 45.25, '2026-12-01'),
  (4, 'East', 'Cocoa', 60.00, '2026-12-02'),
  (5, 'North', 'Cocoa', 35.75, '2026-12-02'),
  (6, 'South', 'Coffee', 210.00, '2026-12-03');

-- the regions whose sales reach p_min
create function region_totals(p_min varchar)
  returns table(region varchar, total numeric) as $$
  select s.region, sum(s.amount) from sales s
   group by s.region having sum(s.amount) >= cast(p_min as numeric)
   order by s.region
$$ language sql;

create table sales_submit (
  id serial primary key,
  report_name varchar(60),
  key_value varchar(60),
  field_name varchar(60),
  field_value varchar(200)
);
