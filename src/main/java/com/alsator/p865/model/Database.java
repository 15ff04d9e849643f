package com.alsator.p865.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alsator.p865.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressWarnings("all")
public class Database extends SQLiteOpenHelper {
    public static interface IDatabaseListener {
        void databaseTableUpdated(Database database, String table);
    }

    public final static String TableQuestions = "Questions";
    public final static String TableQuestionsAnswers = "QuestionsAnswers";
    public final static String TableUsersAnswers = "UsersAnswers";
    public final static String TableProjects = "Projects";
    public final static String TableUsers = "Users";
    public final static String TableMetadatas = "Metadatas";
    public final static String TableUsersMetadata = "UsersMetadata";
    public final static String TableBookmarks = "Bookmarks";
    public final static String TableTimeline = "Timeline";
    public final static String TableSettings = "Settings";
    public final static String TableLikesUser = "LikesUser";
    public final static String TableLikesGlobal = "LikesGlobal";
    public final static String TableEvents = "Events";
    public final static String TableActions = "Actions";
    public final static String TablePictures = "Pictures";
    public final static String TableChatbotSessions = "ChatbotSessions";
    public final static String TableChatbotAnswers = "ChatbotAnswers";
    public final static String TableRatings = "Ratings";
    public final static String TableShares = "Shares";
    public final static String TableMessages = "Messages";
    public final static String TableGameResults = "GameResults";
    public final static String TableContacts = "Contacts";
    public final static String TableContactsRequests = "ContactsRequests";

    // Only one instance of the database is available.
    private static Database _instance;

    // Listeners that are listening to update events.
    private ArrayList<Database.IDatabaseListener> _listeners;

    // Nesting depth of the active transactions; zero when no transaction is active.
    private int _transactionCount;

    // Contains all updated tables during a transaction. Listeners are notified once the transaction ends.
    private ArrayList<String> _transactionUpdatedTables;

    // Database instance of type SQLite.
    private SQLiteDatabase _database = getWritableDatabase();

    // Constructor requires the connection to the database engine and the version of the database structure.
    private Database() {
        // super() runs before the _database field initializer, so getWritableDatabase() already
        // sees the context, the name and version 14. Any onCreate or onUpgrade it triggers runs
        // before _listeners and _transactionUpdatedTables are assigned below.
        super(MainActivity.getSharedActivity(), "Database", null, 14);

        _listeners = new ArrayList<Database.IDatabaseListener>();
        _transactionUpdatedTables = new ArrayList<String>();
    }

    /**
     * Adding the same listener twice has no effect, so each listener is notified once per table.
     */
    public void addListener(Database.IDatabaseListener listener) {
        if(_listeners.contains(listener) == false) {
            _listeners.add(listener);
        }
    }

    public void removeListener(Database.IDatabaseListener listener) {
        if(_listeners.contains(listener) == true) {
            _listeners.remove(listener);
        }
    }

    /**
     * Retrieves an instance of the database. This potentially creates the database.
     *
     */
    public synchronized static Database getInstance() {
        // There is no instance available; maybe the database is not created as well.
        if(_instance == null) {
            // Created lazily under the class lock, so concurrent callers share one helper and one
            // open handle.
            _instance = new Database();
        }
        return _instance;
    }

    public SQLiteDatabase getDatabase() {
        return _database;
    }

    /**
     * Initiates a database transaction which groups different requests so that they are applied at once.
     * Transactions may be nested; only the outermost one starts the underlying database transaction.
     *
     */
    public void beginTransaction() {
        /* A transaction can only be active for one and the same database object, therefore we must not write to more database objects at the same moment! */

        _transactionCount++;

        // If transaction is off and this is the first transaction we turn it on.
        if(_transactionCount == 1) {
            // Only the outermost begin opens the SQLite transaction. Nested begins just raise the
            // count.
            _database.beginTransaction();
        }
    }

    /**
     * Ends a database transaction. Ending a transaction means committing all registered data changes.
     * It can cause IDatabaseListener updates to be broadcasted to listeners.
     *
     */
    public void endTransaction() {
        // Each call must pair with one earlier beginTransaction, so the count returns to zero
        // exactly at the outermost end.
        _transactionCount--;

        // If transaction is on and there are no more transactions we turn it off.
        if(_transactionCount == 0) {
            // The outermost end always marks the transaction successful, so every change made
            // since the first begin is committed together.
            _database.setTransactionSuccessful();
            _database.endTransaction();
        }

        // Runs on every call, but listeners are only notified once the count is back to zero.
        commitTransaction();
    }

    /**
     * Notifies the listeners about all tables updated, once no transaction is active anymore.
     *
     */
    private void commitTransaction() {
        // Outside a transaction this fires straight away, so save and remove notify on each call.
        // Inside one, each table is reported once, however often it changed.
        if(_transactionCount == 0) {
            for(String transactionTable : _transactionUpdatedTables) {
                for(Database.IDatabaseListener listener : _listeners) {
                    listener.databaseTableUpdated(this, transactionTable);
                }
            }

            // Cleared only after notifying, so the next round starts empty.
            _transactionUpdatedTables.clear();
        }
    }

    /**
     * Loads data from the database table specified by the table name. No row restriction or column selection will be applied.
     *
     * @return - Returns the collection of rows/columns with values for that row/columns.
     *
     */
    public ArrayList<ContentValues> select(String table) {
        return select(table, null, null);
    }

    /**
     * Loads data from the database table specified by the table name. Only rows matching the where clause and all columns will be returned.
     *
     * @return - Returns the collection of rows/columns with values for that row/columns.
     *
     */
    public ArrayList<ContentValues> select(String table, String where) {
        return select(table, where, null);
    }

    /**
     * Loads data from the database table specified by the table name. No row restriction is applied; only the given columns are returned.
     *
     * @return - Returns the collection of rows/columns with values for that row/columns.
     *
     */
    public ArrayList<ContentValues> select(String table, String[] columns) {
        return select(table, null, columns);
    }

    /**
     * Fills and returns the in-memory based data access object with data of the database query. Without a where clause contents of all rows will be returned.
     *
     * @return - Returns the collection of rows/columns with values for that row/columns.
     *
     */
    public ArrayList<ContentValues> select(String table, String where, String... columns) {
        return select(table, where, columns, null);
    }

    /**
     * Fills and returns the in-memory based data access object with data of the database query. Without a where clause contents of all rows will be returned.
     *
     * @return - Returns the collection of rows/columns with values for that row/columns.
     *
     */
    public ArrayList<ContentValues> select(String table, String where, String[] columns, String order) {
        // Prepare data structure to store all rows/columns from database query.
        ArrayList<ContentValues> collection = new ArrayList<ContentValues>();
        // Maps each kept column to the type declared in CREATE TABLE, for example isActive ->
        // BOOL. Only these columns are copied into the rows below.
        HashMap<String, String> types = new HashMap<String, String>();

        // Retrieve metadata information for the table and iterate over every column.
        Cursor results = _database.rawQuery("PRAGMA table_info(" + table + ")", null);
        if(results.moveToFirst() == true) {
            while(results.isAfterLast() == false) {
                String field = results.getString(results.getColumnIndex("name"));

                // Add column name and its type to a lookup, unless the column is not among the requested ones.
                boolean skipped = columns != null ? true : false;
                // With a column list, a field is kept only if it is named there exactly, case
                // included. Without a list, every field is kept.
                if(columns != null) {
                    for(String column : columns) {
                        if(column.equals(field) == true) {
                            skipped = false;
                            break;
                        }
                    }
                }

                if(skipped == false) {
                    types.put(field, results.getString(results.getColumnIndex("type")));
                }

                results.moveToNext();
            }
        }
        results.close();

        // Retrieve the rows and store their values to a data structure.
        results = _database.query(table, columns, where, null, null, null, order);
        // An empty result leaves the cursor after the last row, so the loop does not run and an
        // empty list is returned.
        results.moveToFirst();
        while(results.isAfterLast() == false) {
            // Create a new key-value pairs storage.
            ContentValues contentValue = new ContentValues();
            collection.add(contentValue);

            // Parse all values and store them in the key->value storage for later retrieval.
            for(String field : types.keySet()) {
                // Types are matched exactly as declared, so only the spellings listed below are
                // converted. Any other declared type is logged and left out of the row.
                String type = types.get(field);

                if(type.equals("DateTime")) {
                    contentValue.put(field, results.getLong(results.getColumnIndex(field)) * 1000);
                }
                else if(type.equals("INTEGER")) {
                    contentValue.put(field, results.getInt(results.getColumnIndex(field)));
                }
                else if(type.equals("TEXT")) {
                    contentValue.put(field, results.getString(results.getColumnIndex(field)));
                }
                else if(type.equals("REAL")) {
                    contentValue.put(field, results.getDouble(results.getColumnIndex(field)));
                }
                else if(type.equals("BOOL") == true || type.equals("BOOLEAN")) {
                    // Only a stored 1 becomes true. A stored 0 or 2 gives false.
                    contentValue.put(field, results.getInt(results.getColumnIndex(field)) == 1);
                }
                else if(type.equals("NULL")) {

                    // NULL type we don't know what this is!
                }
                else {
                    Log.d("DataBase", "Unknown DataType: " + type);
                }
            }

            results.moveToNext();
        }
        results.close();

        return collection;
    }

    /**
     * With no where clause, the row is always inserted and no update is tried.
     */
    public void save(String table, ContentValues contentValue) {
        save(table, contentValue, null);
    }

    /**
     * Updates existing table rows matching the where clause; inserts a new row when none was updated.
     * It can cause IDatabaseListener updates to be broadcasted to listeners.
     *
     */
    public void save(String table, ContentValues contentValue, String where) {
		/* Update existing rows. Otherwise execute insert query. */
        if(where == null || _database.update(table,	contentValue, where, null) == 0) {
            // Execute the insert
            _database.insert(table, null, contentValue);
        }

        // Add the table to a list; which then can be broadcasted all at once, or at the end of a
        // transaction. Updated and inserted rows both record it.
        if(_transactionUpdatedTables.contains(table) == false) {
            _transactionUpdatedTables.add(table);
        }

        commitTransaction();
    }

    /**
     * Gets the row count from a table in the database.
     *
     * @return - Returns the number of rows in the table.
     *
     */
    public int rowCount(String table) {
        return rowCount(table, null);
    }

    /**
     * Gets the row count from a table in the database.
     *
     * @return - Returns the number of rows given the where clause.
     *
     */
    public int rowCount(String table, String where) {
        // The count from DatabaseUtils is a long and is narrowed to int here.
        return (int)DatabaseUtils.queryNumEntries(_database, table, where);
    }

    /**
     * Removes all contents from a table.
     *
     */
    public void remove(String table) {
        remove(table, null);
    }

    /**
     * Removes all rows from a table in the database where the where clause is valid.
     * It can cause IDatabaseListener updates to be broadcasted to listeners.
     *
     */
    public void remove(String table, String where) {
        // where is passed as full SQL text without bound arguments. A null where deletes every
        // row.
        _database.delete(table, where, null);

        // The table is recorded even when no row matched the where clause.
        if(_transactionUpdatedTables.contains(table) == false) {
            _transactionUpdatedTables.add(table);
        }

        commitTransaction();
    }

    public void open() {
        // Replaces the handle that the field initializer opened, for example after close().
        _database = getWritableDatabase();
    }

    /**
     * Closes the database.
     *
     */
    @Override
    public void close() {
        // This closes only the SQLiteDatabase handle. open() must be called before further
        // queries.
        _database.close();
    }

    /**
     * Drops all existing data tables and creates them again
     *
     */
    public void reset() {
        reset(_database);
    }

    /**
     * Removes all data and create the database structure again
     *
     */
    private void reset(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TableUsers);
        database.execSQL("DROP TABLE IF EXISTS " + TableMetadatas);
        database.execSQL("DROP TABLE IF EXISTS " + TableUsersMetadata);
        database.execSQL("DROP TABLE IF EXISTS " + TableProjects);
        database.execSQL("DROP TABLE IF EXISTS " + TableQuestions);
        database.execSQL("DROP TABLE IF EXISTS " + TableQuestionsAnswers);
        database.execSQL("DROP TABLE IF EXISTS " + TableUsersAnswers);
        database.execSQL("DROP TABLE IF EXISTS " + TableTimeline);
        database.execSQL("DROP TABLE IF EXISTS " + TableSettings);
        database.execSQL("DROP TABLE IF EXISTS " + TableLikesUser);
        database.execSQL("DROP TABLE IF EXISTS " + TableLikesGlobal);
        database.execSQL("DROP TABLE IF EXISTS " + TableShares);
        database.execSQL("DROP TABLE IF EXISTS " + TableMessages);
        database.execSQL("DROP TABLE IF EXISTS " + TableEvents);
        database.execSQL("DROP TABLE IF EXISTS " + TableActions);
        database.execSQL("DROP TABLE IF EXISTS " + TableGameResults);
        database.execSQL("DROP TABLE IF EXISTS " + TableChatbotSessions);
        database.execSQL("DROP TABLE IF EXISTS " + TableChatbotAnswers);
        database.execSQL("DROP TABLE IF EXISTS " + TableRatings);
        database.execSQL("DROP TABLE IF EXISTS " + TablePictures);
        database.execSQL("DROP TABLE IF EXISTS " + TableContacts);
        database.execSQL("DROP TABLE IF EXISTS " + TableContactsRequests);

        // onCreate uses IF NOT EXISTS throughout, so reset relies on the drops above to get empty
        // tables.
        onCreate(database);
    }

    /**
     * Handles creation of the database structure.
     *
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        /*-------------------- USERS & PROJECTS -------------------*/

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableUsers + " " +
                "(id INTEGER PRIMARY KEY NOT NULL, " +
                "identifier TEXT NULL, " +
                "roleId INTEGER NOT NULL, " +
                "isActive BOOL NOT NULL, " +
                "isAuthenticated BOOL NOT NULL, " +
                "state INTEGER NOT NULL, " +
                "firstName TEXT NULL, " +
                "lastName TEXT NULL, " +
                "loginName TEXT NULL, " +
                "isVisible BOOL NOT NULL, " +
                "resourceHash TEXT NULL, " +
                "resourceHeight INTEGER NULL, " +
                "resourceWidth INTEGER NULL, " +
                "groups TEXT NULL" +
                ")");
        database.execSQL("CREATE UNIQUE INDEX uniUsersIdentifier ON " + Database.TableUsers + " (Identifier)");

        // METADATA
        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableMetadatas + " (" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "name TEXT NOT NULL)");

        // The composite key allows one value per user and metadata pair, so a second insert for
        // the same pair fails instead of adding a row.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableUsersMetadata + " " +
                "(userId INTEGER NOT NULL, " +
                "metadataId INTEGER NOT NULL, " +
                "value TEXT NOT NULL, " +
                "PRIMARY KEY (userId, metadataId))");

        // PROJECTS
        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableProjects + " " +
                "(id INTEGER PRIMARY KEY NOT NULL, " +
                "identifier TEXT NOT NULL NULL, " +
                "isActive BOOLEAN NOT NULL, " +
                "name TEXT NOT NULL, " +
                "color1 TEXT NULL, " +
                "color2 TEXT NULL, " +
                "location TEXT NULL, " +
                "startsOn INTEGER NULL, " +
                "endsOn INTEGER NULL, " +
                "supportsGamification BOOL NOT NULL, " +
                "supportsQRCode BOOL NOT NULL)");

        /*-------------------- QUESTIONS -------------------*/

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableQuestions + " " +
                "(identifier TEXT NOT NULL NULL PRIMARY KEY, " +
                "text TEXT NOT NULL, " +
                "typeId INTEGER NOT NULL, " +
                "condition TEXT NULL, " +
                "dateTypeId INTEGER NULL, " +
                "inputTypeId INTEGER NULL, " +
                "keyboardTypeId INTEGER NULL, " +
                "selectTypeId INTEGER NULL, " +
                "isMandatory BOOL NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableQuestionsAnswers + " " +
                "(identifier TEXT NOT NULL NULL PRIMARY KEY, " +
                "identifierQuestion TEXT NOT NULL NULL, " +
                "text TEXT NOT NULL)");

        /*-------------------- ANSWERS -------------------*/

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableUsersAnswers + " " +
                "(userId INTEGER NOT NULL, " +
                "identifierQuestion TEXT NOT NULL NULL, " +
                "value TEXT NOT NULL)");

        /*-------------------- LOCAL DEVICE DATA: TIMELINE -------------------*/

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableTimeline + " " +
                "(identifier TEXT PRIMARY KEY NOT NULL, delegate TEXT NOT NULL, " +
                "containerClass TEXT NOT NULL, " +
                "dateShow INTEGER NOT NULL)");

        /*-------------------- LOCAL DEVICE DATA: SETTINGS -------------------*/

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableSettings + " " +
                "(name TEXT PRIMARY KEY NOT NULL, value TEXT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableLikesUser + " " +
                "(createdOn INTEGER NOT NULL, " +
                "isLiked BOOL NOT NULL, " +
                "isSynced BOOL NOT NULL, " +
                "targetIdentifier TEXT NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableLikesGlobal + " " +
                "(targetIdentifier TEXT NOT NULL PRIMARY KEY, " +
                "count INTEGER NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableShares + " " +
                "(targetIdentifier TEXT PRIMARY KEY NOT NULL, " +
                "count INTEGER NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableEvents + " " +
                "(identifier TEXT NOT NULL, " +
                "clName TEXT NOT NULL, " +
                "isInAgenda BOOL NOT NULL, " +
                "isSynced BOOL NOT NULL, " +
                "timestamp INTEGER NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableMessages + " " +
                "(identifier TEXT NOT NULL PRIMARY KEY, " +
                "id INTEGER NOT NULL, " +
                "targetIdentifier TEXT NULL, " +
                "userId INTEGER NOT NULL, " +
                "visibleFrom INTEGER NOT NULL, " +
                "createdOn INTEGER NOT NULL, " +
                "text TEXT NULL, " +
                "isRead BOOL NOT NULL, " +
                "resourceHash TEXT NULL, " +
                "resourceWidth INTEGER NULL, " +
                "resourceHeight INTEGER NULL, " +
                "receiverRoleId INTEGER NOT NULL, " +
                "senderRoleId INTEGER NOT NULL, " +
                "data TEXT NULL)");
        database.execSQL("CREATE INDEX niMessagesIdentifier ON " + Database.TableMessages + " (targetIdentifier)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableActions + " " +
                "(identifier TEXT PRIMARY KEY NOT NULL, " +
                "createdOn INTEGER NOT NULL, " +
                "action INTEGER NOT NULL, " +
                "userId INTEGER NOT NULL, " +
                "projectId INTEGER NOT NULL, " +
                "targetIdentifier TEXT NULL, " +
                "data TEXT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableGameResults + " " +
                "(userId INTEGER NOT NULL, " +
                "points INTEGER NOT NULL, " +
                "gameId INTEGER NOT NULL, " +
                "count INTEGER NOT NULL, " +
                "badge INTEGER NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableChatbotSessions + " " +
                "(identifier TEXT NOT NULL PRIMARY KEY, " +
                "userId INTEGER NOT NULL, " +
                "projectId INTEGER NOT NULL, " +
                "startedOn INTEGER NOT NULL, " +
                "isSynced BOOL NOT NULL, " +
                "identifierConversation TEXT NOT NULL, " +
                "endedOn INTEGER NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableChatbotAnswers + " " +
                "(identifier TEXT NOT NULL PRIMARY KEY, " +
                "isSynced BOOL NOT NULL, " +
                "identifierSession TEXT NOT NULL, " +
                "identifierMessage TEXT NOT NULL, " +
                "identifierAnswer TEXT NOT NULL, " +
                "value TEXT NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableRatings + " " +
                "(identifier TEXT NOT NULL PRIMARY KEY, " +
                "isLiked BOOL NOT NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TablePictures + " " +
                "(pictureHash TEXT PRIMARY KEY NOT NULL, " +
                "extension TEXT NOT NULL, " +
                "pixelWidth INTEGER NOT NULL, " +
                "pixelHeight INTEGER NOT NULL, " +
                "size INTEGER NOT NULL, " +
                "sorting INTEGER NOT NULL, " +
                "takenOn INTEGER NULL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableContacts + " " +
                "(userId INTEGER NOT NULL PRIMARY KEY)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + Database.TableContactsRequests + " " +
                "(userId INTEGER NOT NULL PRIMARY KEY, createdOn INTEGER NOT NULL, isSent BOOL NOT NULL)");
    }

    /**
     * Each block runs when oldVersion is below its step, so an old install catches up in order.
     * For example, oldVersion 10 runs the blocks for 11, 12 and 14. A new schema change needs both
     * a new block here and a raised version number in the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Apply database structure changes on older versions to keep the schema consistent for all users

        if (oldVersion < 4) {
            database.execSQL("ALTER TABLE Actions ADD COLUMN targetIdentifier TEXT NULL");
        }
        if (oldVersion < 5) {
            database.execSQL("CREATE TABLE IF NOT EXISTS GameResults (userId INTEGER NOT NULL, points INTEGER NOT NULL, gameId INTEGER NOT NULL, count INTEGER NOT NULL, badge INTEGER NOT NULL)");
        }
        if (oldVersion < 6) {
            // SQLite only accepts adding a NOT NULL column when a non-null default is given, so
            // existing rows get 0 here.
            database.execSQL("ALTER TABLE Projects ADD COLUMN supportsGamification BOOL NOT NULL DEFAULT 0");
        }
        if (oldVersion < 7) {
            database.execSQL("ALTER TABLE Questions ADD COLUMN condition TEXT NULL");
            database.execSQL("ALTER TABLE Questions ADD COLUMN dateTypeId INTEGER NULL");
            database.execSQL("ALTER TABLE Questions ADD COLUMN inputTypeId INTEGER NULL");
            database.execSQL("ALTER TABLE Questions ADD COLUMN keyboardTypeId INTEGER NULL");
            database.execSQL("ALTER TABLE Questions ADD COLUMN selectTypeId INTEGER NULL");
        }
        if (oldVersion < 8) {
            database.execSQL("ALTER TABLE Users ADD COLUMN businessUnit TEXT NULL");
        }
        if (oldVersion < 9) {
            database.execSQL("DROP TABLE IF EXISTS Bookmarks");
        }
        if (oldVersion < 11) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TableShares + " (targetIdentifier TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL)");
        }
        if (oldVersion < 12) {
            database.execSQL("ALTER TABLE Projects ADD COLUMN supportsQRCode BOOL NOT NULL DEFAULT 0");
        }
        // Runs only when moving from below 14 to 14 or later.
        if (oldVersion < 14 && newVersion >= 14) {
            database.execSQL("ALTER TABLE Users ADD COLUMN groups TEXT NULL");
        }
    }

    /**
     * Handles storage of a generic object within a data access object.
     *
     * @param contentValues the data access object which keeps a list of values.
     * @param name          the name to identify the value.
     * @param value         the new value to store within the data access object.
     */
    public static void putObject(ContentValues contentValues, String name, Object value) {
        // Strip surrounding quotes; the key is stored quoted below.
        if(name.startsWith("'") == true && name.endsWith("'") == true) {
            // For example, "'score'" becomes "score". Both the plain and the quoted key are then
            // removed, and the value is stored under "'score'".
            name = name.substring(1, name.length() - 1);
        }

        // The object may already exist, we clear it when necessary.
        if(contentValues.containsKey(name) == true) {
            contentValues.remove(name);
        }

        // Removing both spellings ensures the map ends up holding at most one entry for the name.
        if(contentValues.containsKey("'" + name + "'") == true) {
            contentValues.remove("'" + name + "'");
        }

        // Store the object to the data access object.
        name = "'" + name + "'";
        if(value instanceof String) {
            contentValues.put(name, (String)value);
        }
        else if(value instanceof Integer) {
            contentValues.put(name, (Integer)value);
        }
        else if(value instanceof Double) {
            contentValues.put(name, (Double)value);
        }
        else if(value instanceof Float) {
            contentValues.put(name, (Float)value);
        }
        else if(value instanceof Boolean) {
            contentValues.put(name, (Boolean)value);
        }
        else if(value instanceof Byte) {
            contentValues.put(name, (Byte)value);
        }
        else if(value instanceof Long) {
            contentValues.put(name, (Long)value);
        }
        else if(value instanceof Short) {
            contentValues.put(name, (Short)value);
        }
        else {
            // A null or unlisted type reaches this branch after the old entry was removed, so such
            // a call deletes the name from the map.
            Log.d("", "Unsupported data type for storing in ContentValues.");
        }
    }
}
