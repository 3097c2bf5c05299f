-- ============================================================================
-- dbmtk_demo_mariadb.sql
--
-- MariaDB database for the "Publications & Order Administration" demo client:
-- database dbmtk_demo, its tables, the stored procedures the client calls,
-- a little sample data, and the login dbmtk/dbmtk the client connects with.
--
-- Load (as a user allowed to create databases and users, e.g. root):
--     mariadb < src/main/sql/dbmtk_demo_mariadb.sql
--
-- The script can be run again at any time: it drops and recreates the
-- database, so all changed data is reset to the sample data.
-- ============================================================================

DROP DATABASE IF EXISTS dbmtk_demo;
CREATE DATABASE dbmtk_demo;
USE dbmtk_demo;

-- ----------------------------------------------------------------------------
-- Login used by the client: ALL rights on dbmtk_demo.* and nothing else.
-- ALTER USER resets the password even if the user already existed.
-- ----------------------------------------------------------------------------
CREATE USER IF NOT EXISTS 'dbmtk'@'localhost';
CREATE USER IF NOT EXISTS 'dbmtk'@'127.0.0.1';
ALTER USER 'dbmtk'@'localhost' IDENTIFIED BY 'dbmtk';
ALTER USER 'dbmtk'@'127.0.0.1' IDENTIFIED BY 'dbmtk';
GRANT ALL PRIVILEGES ON dbmtk_demo.* TO 'dbmtk'@'localhost';
GRANT ALL PRIVILEGES ON dbmtk_demo.* TO 'dbmtk'@'127.0.0.1';

-- ----------------------------------------------------------------------------
-- Tables
-- ----------------------------------------------------------------------------

-- Settings the client reads at connect time (get_demoapp_property).
CREATE TABLE demoapp_properties (
    propname   VARCHAR(64)  NOT NULL PRIMARY KEY,
    int_value  INT          NULL,
    str_value  VARCHAR(255) NULL
) ENGINE=InnoDB;

CREATE TABLE authors (
    au_id      INT          NOT NULL PRIMARY KEY,
    au_lname   VARCHAR(40)  NOT NULL,
    au_fname   VARCHAR(20)  NOT NULL,
    phone      VARCHAR(20)  NULL,
    city       VARCHAR(30)  NULL,
    state      VARCHAR(20)  NULL,
    photo      LONGBLOB     NULL
) ENGINE=InnoDB;

CREATE TABLE publishers (
    pub_id     INT          NOT NULL PRIMARY KEY,
    pub_name   VARCHAR(40)  NOT NULL,
    city       VARCHAR(30)  NULL,
    state      VARCHAR(20)  NULL,
    country    VARCHAR(30)  NULL
) ENGINE=InnoDB;

-- A title has exactly one publisher.
CREATE TABLE titles (
    isbn       VARCHAR(20)   NOT NULL PRIMARY KEY,
    title      VARCHAR(80)   NOT NULL,
    type       VARCHAR(20)   NULL,
    pub_id     INT           NOT NULL,
    price      DECIMAL(10,2) NULL,
    pubdate    DATETIME      NULL,
    CONSTRAINT fk_titles_publisher FOREIGN KEY (pub_id) REFERENCES publishers (pub_id)
) ENGINE=InnoDB;

-- Authors and titles are many-to-many.
CREATE TABLE title_authors (
    au_id      INT          NOT NULL,
    isbn       VARCHAR(20)  NOT NULL,
    PRIMARY KEY (au_id, isbn),
    CONSTRAINT fk_title_authors_author FOREIGN KEY (au_id) REFERENCES authors (au_id),
    CONSTRAINT fk_title_authors_title  FOREIGN KEY (isbn)  REFERENCES titles (isbn)
) ENGINE=InnoDB;

-- Orders name their store by store_name, so the name is unique.
CREATE TABLE stores (
    store_id   INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    store_name VARCHAR(40)  NOT NULL,
    address    VARCHAR(60)  NULL,
    city       VARCHAR(30)  NULL,
    state      VARCHAR(20)  NULL,
    zip        VARCHAR(10)  NULL,
    CONSTRAINT uq_stores_name UNIQUE (store_name)
) ENGINE=InnoDB;

CREATE TABLE orders (
    order_id   INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    store_id   INT          NOT NULL,
    order_date DATETIME     NOT NULL,
    CONSTRAINT fk_orders_store FOREIGN KEY (store_id) REFERENCES stores (store_id)
) ENGINE=InnoDB;

CREATE TABLE order_details (
    order_id   INT          NOT NULL,
    isbn       VARCHAR(20)  NOT NULL,
    quantity   INT          NOT NULL,
    discount   DECIMAL(5,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (order_id, isbn),
    CONSTRAINT fk_order_details_order FOREIGN KEY (order_id) REFERENCES orders (order_id),
    CONSTRAINT fk_order_details_title FOREIGN KEY (isbn)     REFERENCES titles (isbn)
) ENGINE=InnoDB;

-- ----------------------------------------------------------------------------
-- Procedures
-- Called through JDBC as {call name(?, ...)}; a procedure that returns rows
-- ends with a SELECT. Parameters are bound by position.
-- ----------------------------------------------------------------------------
DELIMITER //

-- Unknown property name: both OUT parameters are NULL.
CREATE PROCEDURE get_demoapp_property(
    IN  p_propname  VARCHAR(64),
    OUT p_int_value INT,
    OUT p_str_value VARCHAR(255))
BEGIN
    SET p_int_value = (SELECT int_value FROM demoapp_properties WHERE propname = p_propname);
    SET p_str_value = (SELECT str_value FROM demoapp_properties WHERE propname = p_propname);
END //

-- ---- Authors ---------------------------------------------------------------

CREATE PROCEDURE get_authors()
BEGIN
    SELECT au_id, au_lname, au_fname, phone, city, state
      FROM authors
     ORDER BY au_lname, au_fname;
END //

CREATE PROCEDURE get_author_photo(IN p_au_id INT)
BEGIN
    SELECT photo
      FROM authors
     WHERE au_id = p_au_id;
END //

CREATE PROCEDURE get_author_titles(IN p_au_id INT)
BEGIN
    SELECT t.isbn, t.title, t.type, t.price, p.pub_name
      FROM title_authors ta
      JOIN titles        t ON t.isbn   = ta.isbn
      JOIN publishers    p ON p.pub_id = t.pub_id
     WHERE ta.au_id = p_au_id
     ORDER BY t.title;
END //

-- ---- Titles ("titles_pkg") -------------------------------------------------

CREATE PROCEDURE titles_pkg__get_titles()
BEGIN
    SELECT t.isbn, t.title, t.type, t.price, t.pubdate, p.pub_name
      FROM titles     t
      JOIN publishers p ON p.pub_id = t.pub_id
     ORDER BY t.title;
END //

-- Titles starting with p_title and ISBNs starting with p_isbn (NULL or '' = all).
CREATE PROCEDURE titles_pkg__get_titles_lookup(
    IN p_title VARCHAR(80),
    IN p_isbn  VARCHAR(20))
BEGIN
    SELECT title, isbn, price
      FROM titles
     WHERE title LIKE CONCAT(COALESCE(p_title, ''), '%')
       AND isbn  LIKE CONCAT(COALESCE(p_isbn,  ''), '%')
     ORDER BY title;
END //

-- ---- Publishers ------------------------------------------------------------

CREATE PROCEDURE get_publishers()
BEGIN
    SELECT pub_id, pub_name, city, state, country
      FROM publishers
     ORDER BY pub_name;
END //

CREATE PROCEDURE get_publisher_titles(IN p_pub_id INT)
BEGIN
    SELECT isbn, title, type, price, pubdate
      FROM titles
     WHERE pub_id = p_pub_id
     ORDER BY title;
END //

-- ---- Stores ----------------------------------------------------------------

CREATE PROCEDURE get_stores()
BEGIN
    SELECT store_id, store_name, address, city, state, zip
      FROM stores
     ORDER BY store_name;
END //

-- Stores whose name starts with p_store_name (NULL or '' = all).
CREATE PROCEDURE get_stores_lookup(IN p_store_name VARCHAR(40))
BEGIN
    SELECT store_name, city, state
      FROM stores
     WHERE store_name LIKE CONCAT(COALESCE(p_store_name, ''), '%')
     ORDER BY store_name;
END //

-- ---- Orders ----------------------------------------------------------------

CREATE PROCEDURE get_orders()
BEGIN
    SELECT o.order_id, s.store_name, o.order_date,
           COALESCE(SUM(od.quantity), 0) AS total_quantity
      FROM orders o
      JOIN stores s              ON s.store_id  = o.store_id
      LEFT JOIN order_details od ON od.order_id = o.order_id
     GROUP BY o.order_id, s.store_name, o.order_date
     ORDER BY o.order_id;
END //

-- p_order_id_list: comma separated order ids, e.g. '3' or '1, 4'.
-- The client reads columns 2-5 by position: keep the column order.
CREATE PROCEDURE get_order_details(IN p_order_id_list VARCHAR(1000))
BEGIN
    SELECT od.order_id, od.quantity, od.discount, t.title, od.isbn
      FROM order_details od
      JOIN titles        t ON t.isbn = od.isbn
     WHERE FIND_IN_SET(od.order_id, REPLACE(p_order_id_list, ' ', '')) > 0
     ORDER BY od.order_id, t.title;
END //

-- A NULL order date is stored as the current date and time.
CREATE PROCEDURE insert_order(
    IN  p_store_name VARCHAR(40),
    IN  p_order_date DATETIME,
    OUT p_order_id   INT)
BEGIN
    DECLARE v_store_id INT;
    DECLARE v_msg      VARCHAR(255);

    SET v_store_id = (SELECT store_id FROM stores WHERE store_name = p_store_name);
    IF v_store_id IS NULL THEN
        SET v_msg = CONCAT('Unknown store: ''', COALESCE(p_store_name, '(null)'), '''');
        SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = v_msg;
    END IF;

    INSERT INTO orders (store_id, order_date)
    VALUES (v_store_id, COALESCE(p_order_date, NOW()));

    SET p_order_id = LAST_INSERT_ID();
END //

-- An unknown ISBN fails through the foreign key fk_order_details_title.
CREATE PROCEDURE insert_order_detail(
    IN p_order_id INT,
    IN p_isbn     VARCHAR(20),
    IN p_quantity INT,
    IN p_discount DECIMAL(5,2))
BEGIN
    INSERT INTO order_details (order_id, isbn, quantity, discount)
    VALUES (p_order_id, p_isbn, p_quantity, p_discount);
END //

CREATE PROCEDURE delete_order_details(IN p_order_id INT)
BEGIN
    DELETE FROM order_details WHERE order_id = p_order_id;
END //

CREATE PROCEDURE delete_order(IN p_order_id INT)
BEGIN
    DELETE FROM order_details WHERE order_id = p_order_id;
    DELETE FROM orders        WHERE order_id = p_order_id;
END //

-- p_warning_txt: the first problem found, or NULL when the detail is fine.
-- p_discount is wider than the column so that too large values get a warning
-- instead of an error.
CREATE PROCEDURE validate_order_detail(
    IN  p_title       VARCHAR(80),
    IN  p_isbn        VARCHAR(20),
    IN  p_quantity    INT,
    IN  p_discount    DECIMAL(12,2),
    OUT p_warning_txt VARCHAR(255))
BEGIN
    DECLARE v_title VARCHAR(80);

    SET v_title = (SELECT title FROM titles WHERE isbn = p_isbn);
    SET p_warning_txt = NULL;

    IF v_title IS NULL THEN
        SET p_warning_txt = CONCAT('Unknown ISBN ''', COALESCE(p_isbn, ''), '''.');
    ELSEIF COALESCE(p_title, '') <> v_title THEN
        SET p_warning_txt = CONCAT('ISBN ''', p_isbn, ''' belongs to the title ''', v_title,
                                   ''', not to ''', COALESCE(p_title, ''), '''.');
    ELSEIF p_quantity IS NULL OR p_quantity < 1 THEN
        SET p_warning_txt = 'Quantity must be at least 1.';
    ELSEIF p_discount IS NULL OR p_discount < 0 OR p_discount > 100 THEN
        SET p_warning_txt = 'Discount must be between 0 and 100.';
    END IF;
END //

-- ---- Statistics ------------------------------------------------------------

CREATE PROCEDURE get_demo_statistics()
BEGIN
              SELECT 'authors'            AS table_name, COUNT(*) AS row_count FROM authors
    UNION ALL SELECT 'publishers',                       COUNT(*)              FROM publishers
    UNION ALL SELECT 'titles',                           COUNT(*)              FROM titles
    UNION ALL SELECT 'title_authors',                    COUNT(*)              FROM title_authors
    UNION ALL SELECT 'stores',                           COUNT(*)              FROM stores
    UNION ALL SELECT 'orders',                           COUNT(*)              FROM orders
    UNION ALL SELECT 'order_details',                    COUNT(*)              FROM order_details
    UNION ALL SELECT 'demoapp_properties',               COUNT(*)              FROM demoapp_properties;
END //

DELIMITER ;

-- ----------------------------------------------------------------------------
-- Sample data
-- ----------------------------------------------------------------------------

INSERT INTO demoapp_properties (propname, int_value, str_value) VALUES
    ('use_package_variables', 1, NULL);

-- Only author 1 has a photo: a 16x16 grey PNG.
INSERT INTO authors (au_id, au_lname, au_fname, phone, city, state, photo) VALUES
    (1, 'Almberg',  'Karin',  '555-0101', 'Springfield', 'IL', X'89504E470D0A1A0A0000000D49484452000000100000001008000000003A98A0BD0000000F4944415478DA636840030C235B0000050C8001E333598A0000000049454E44AE426082'),
    (2, 'Brandt',   'Oliver', '555-0102', 'Riverton',    'WY', NULL),
    (3, 'Castell',  'Maria',  '555-0103', 'Lakeside',    'CA', NULL),
    (4, 'Dorsey',   'Paul',   '555-0104', 'Fairview',    'OR', NULL),
    (5, 'Ekland',   'Sofia',  '555-0105', 'Greenville',  'SC', NULL),
    (6, 'Fischer',  'Jonas',  '555-0106', 'Madison',     'WI', NULL);

INSERT INTO publishers (pub_id, pub_name, city, state, country) VALUES
    (1, 'Northwind Press',    'Boston',   'MA', 'USA'),
    (2, 'Blue Harbor Books',  'Seattle',  'WA', 'USA'),
    (3, 'Meridian Publishing','Toronto',  'ON', 'Canada');

INSERT INTO titles (isbn, title, type, pub_id, price, pubdate) VALUES
    ('978-0-1000-0001-1', 'Cooking with Seasonal Vegetables', 'cooking',    1, 24.95, '2019-03-15 00:00:00'),
    ('978-0-1000-0002-8', 'Everyday Baking',                  'cooking',    1, 19.99, '2020-09-01 00:00:00'),
    ('978-0-1000-0003-5', 'Introduction to Databases',        'computing',  2, 49.50, '2018-06-20 00:00:00'),
    ('978-0-1000-0004-2', 'Practical SQL Tuning',             'computing',  2, 54.00, '2021-02-10 00:00:00'),
    ('978-0-1000-0005-9', 'Small Business Accounting',        'business',   2, 32.75, '2017-11-05 00:00:00'),
    ('978-0-1000-0006-6', 'A Walk Through the Garden',        'leisure',    3, 15.00, '2022-04-30 00:00:00'),
    ('978-0-1000-0007-3', 'Birds of the Northern Lakes',      'leisure',    3, 27.25, '2016-08-12 00:00:00'),
    ('978-0-1000-0008-0', 'Managing Projects Calmly',         'business',   3, 29.90, '2023-01-25 00:00:00');

-- Titles 3, 5 and 8 have two authors.
INSERT INTO title_authors (au_id, isbn) VALUES
    (1, '978-0-1000-0001-1'),
    (1, '978-0-1000-0002-8'),
    (2, '978-0-1000-0003-5'),
    (3, '978-0-1000-0003-5'),
    (3, '978-0-1000-0004-2'),
    (4, '978-0-1000-0005-9'),
    (6, '978-0-1000-0005-9'),
    (5, '978-0-1000-0006-6'),
    (5, '978-0-1000-0007-3'),
    (4, '978-0-1000-0008-0'),
    (6, '978-0-1000-0008-0');

INSERT INTO stores (store_id, store_name, address, city, state, zip) VALUES
    (1, 'Corner Bookshop',    '12 Main Street',   'Springfield', 'IL', '62701'),
    (2, 'Harbor Books',       '400 Pier Road',    'Seattle',     'WA', '98101'),
    (3, 'Page One',           '7 College Avenue', 'Madison',     'WI', '53703'),
    (4, 'The Reading Room',   '88 Elm Street',    'Fairview',    'OR', '97024');

INSERT INTO orders (order_id, store_id, order_date) VALUES
    (1, 1, '2024-01-10 09:30:00'),
    (2, 2, '2024-02-14 14:00:00'),
    (3, 3, '2024-03-05 11:15:00'),
    (4, 1, '2024-04-22 16:45:00');

INSERT INTO order_details (order_id, isbn, quantity, discount) VALUES
    (1, '978-0-1000-0001-1',  5,  0.00),
    (1, '978-0-1000-0003-5', 10,  5.00),
    (2, '978-0-1000-0004-2',  3,  0.00),
    (2, '978-0-1000-0006-6', 12, 10.00),
    (2, '978-0-1000-0007-3',  4,  0.00),
    (3, '978-0-1000-0005-9',  8,  2.50),
    (3, '978-0-1000-0008-0',  6,  0.00),
    (4, '978-0-1000-0002-8', 20, 15.00),
    (4, '978-0-1000-0006-6',  2,  0.00);
