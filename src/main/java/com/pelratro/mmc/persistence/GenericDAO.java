package com.pelratro.mmc.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelratro.mmc.persistence.database.Database;
import com.pelratro.mmc.persistence.filter.Filter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.util.Utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Generic data access object
 */
public class GenericDAO {

	/**
	 * The NO_LIMIT constant.
	 */
	public static final int NO_LIMIT = -1;
	
	/**
	 * The class instance.
	 */
	private static GenericDAO instance;
	
	/**
	 * The ids of the artists that have audios.
	 */
	private Hashtable<String, String>emptyArtists;
	
	/**
	 * The ids of the albums that have audios.
	 */
	private Hashtable<String, String>emptyAlbums;
	
	/**
	 * The variables that indicates the artists offline.
	 */
	private Hashtable<String, Boolean>artists;
	
	/**
	 * The variables that indicates the albums offline.
	 */
	private Hashtable<String, Boolean>albums;
	
	/**
	 * The variables that indicates the albums by artist offline.
	 */
	private Hashtable<String, List<String>>albumsByArtist;
	
	/**
	 * The variables that indicates the artists downloadable.
	 */
	private Hashtable<String, Boolean>artistsDownloadable;
	
	/**
	 * The variables that indicates the albums downloadable.
	 */
	private Hashtable<String, Boolean>albumsDownloadable;
	
	/**
	 * The variables that indicates the albums by artist downloadable.
	 */
	private Hashtable<String, List<String>>albumsByArtistDownloadable;
	
	/**
	 * The variables that indicates the playlists offline.
	 */
	private Hashtable<String, Boolean>playlists;
	
	/**
	 * The variables that indicates the playlists downloadable.
	 */
	private Hashtable<String, Boolean>playlistsDownloadable;
	
	/**
	 * The variables that indicates the sizes cache needs a clear
	 */
	private boolean clearSizeCache;
	
	/**
	 * The variables that indicates the download cache needs a clear.
	 */
	private boolean clearDownloadCache;
	
	/**
	 * The variables that indicates the downloadable cache needs a clear.
	 */
	private boolean clearDownloadableCache;
	
	/**
	 * The variable that indicates the artists size cache.
	 */
	private long artistSize = -1;
	
	/**
	 * The variable that indicates the albums size cache.
	 */
	private long albumSize = -1;
	
	/**
	 * Returns the sigleton instance.
	 * 
	 * @return the class instance
	 */
	public static synchronized GenericDAO getInstance() {
		// The instance is created lazily; the synchronized method keeps two threads from creating
		// two instances.
		if (instance == null) {
			instance = new GenericDAO();
		}
		return instance;
	}
	
	/**
	 * Returns a List of ListModel with the data found for the query.
	 * 
	 * @param clazz - the Model instance
	 * @return - the List of ListModel objects
	 */
	public List<ListModel> getAll(Class<?> clazz) {
		return getAll(clazz, null);
	}
	
	/**
	 * Returns a List of ListModel with the data found for the filter.
	 * 
	 * @param clazz - the Model instance
	 * @param filter - the Filter to apply to the query
	 * @return - the List of ListModel objects
	 */
	public List<ListModel> getAll(Class<?> clazz, Filter filter) {
		return getAll(clazz, filter, false, false);
	}
	
	/**
	 * Returns a List of ListModel objects with the data found for the filter in the
	 * temporary or the song cloud table if the parameters are true.
	 * 
	 * @param clazz - the Model instance
	 * @param filter - the Filter to apply to the query
	 * @param isTemporary - indicates the temporary table
	 * @param isCloud - indicates the song cloud table
	 * @return - the List of ListModel objects
	 */
	public List<ListModel> getAll(Class<?> clazz, Filter filter, boolean isTemporary, boolean isCloud) {
		try {
			Model model = (Model) clazz.newInstance();
			// The flags are set before the table and columns are read, so the query is built on
			// the model with them applied.
			model.setTemporary(isTemporary);
			model.setCloud(isCloud);
			
			List<ListModel> lModel = new ArrayList<ListModel>();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			Cursor cursor;
			
			if (filter != null) {
				cursor = db.query(model.getTable(), model.getColumns(), filter.getWhere(), 
								  filter.getValues(), null, null, model.getOrderByClause());
			} else {
				cursor = db.query(model.getTable(), model.getColumns(), null, 
								  null, null, null, model.getOrderByClause());
			}
    		
	    	// Rows for which getModel returns null are skipped. This overload never loads
	    	// relationships.
	    	if (cursor.moveToFirst()) {
	    		do {
	    			Model mdl = model.getModel(cursor);
	    			if (mdl != null) {
	    				lModel.add((ListModel) mdl);
	    			}
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
	    	return lModel;
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getAll(Class, Filter, boolean, boolean)", ex);
		}
		return null;
	}
	
	/**
	 * Returns a List of Model objects with the data found for the query.
	 * 
	 * @param clazz - the Model instance
	 * @param lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @return - the List of Model objects found
	 */
	public List<Model> getAll(Class<?> clazz, boolean lazyLoad) {
		try {
			Model model = (Model) clazz.newInstance();

			List<Model> lModel = new ArrayList<Model>();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
	    	Cursor cursor = db.query(model.getTable(), model.getColumns(), null, null, null, null, 
	    							 model.getOrderByClause());
	    	
	    	if (cursor.moveToFirst()) {
	    		do {
	    			Model mdl = model.getModel(cursor);
					
					// Eager loading runs one child query per parent row, keyed on the parent's
					// primary key column.
					if (mdl.hasRelationship() && !lazyLoad) {
						Cursor childCursor = db.query(mdl.getRelationalTable(), 
													  mdl.getColumnsRelationship(), 
													  mdl.getPkColumn().concat(" = ?"), 
													  new String[]{mdl.getId()}, 
													  null, null, null);
						
				    	if (childCursor.moveToFirst()) {
				    		do {
								Model child = mdl.getModelRelationship(childCursor);
								if (child != null) {
									mdl.add((ListModel) child);
								}
				    		} while (childCursor.moveToNext());
						}
				    	
				    	childCursor.close();
					}
					
	    			lModel.add(mdl);	    			
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
	    	return lModel;
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getAll(Class, boolean)", ex);
		}
		return null;
	}
	
	/**
	 * Returns a List of Model objects with the data found in the row limit.
	 * 
	 * @param clazz - the Model instance
	 * @param lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @param firstResult - the first row position to start the search
	 * @param maxResults - the max rows to bring for the query
	 * @return - the List of Model objects found
	 */
	public List<ListModel> getAll(Class<?> clazz, boolean lazyLoad, int firstResult, int maxResults) {		
		try {
			Model model = (Model) clazz.newInstance();
			
			List<ListModel> lModel = new ArrayList<ListModel>();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
	    	// SQLite reads "LIMIT a, b" as offset a and count b. Example: firstResult 20,
	    	// maxResults 10 returns rows 21 to 30 in the model's order.
	    	Cursor cursor = db.rawQuery(
	    			"SELECT * FROM ".concat(model.getTable())
	    			.concat(" ORDER BY ")
	    			.concat(model.getOrderByClause())
	    			.concat(" LIMIT ?, ?"), new String[] {String.valueOf(firstResult), String.valueOf(maxResults)});
	    	
	    	if (cursor.moveToFirst()) {
	    		do {
	    			Model mdl = model.getModel(cursor);
					
					if (mdl.hasRelationship() && !lazyLoad) {
						Cursor childCursor = db.query(mdl.getRelationalTable(), 
													  mdl.getColumnsRelationship(), 
													  mdl.getPkColumn().concat(" = ?"), 
													  new String[]{mdl.getId()}, 
													  null, null, null);
						
				    	if (childCursor.moveToFirst()) {
				    		do {
								Model child = mdl.getModelRelationship(childCursor);
								if (child != null) {
									mdl.add((ListModel) child);
								}
				    		} while (childCursor.moveToNext());
						}
				    	
				    	childCursor.close();
					}
					
	    			lModel.add((ListModel) mdl);	    			
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
	    	return lModel;
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getAll(Class, boolean, int, int)", ex);
		}
		return null;
	}
	
	/**
	 * Returns a List of Model objects with the data found for the filter.
	 * 
	 * @param clazz - the Model instance
	 * @param filter - the Filter to be applied to the query
	 * @param lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @return - the List of Model objects found
	 */
	public List<ListModel> search(Class<?> clazz, Filter filter, boolean lazyLoad) {
		return search(clazz, filter, lazyLoad, NO_LIMIT);
	}
	
	/**
	 * Returns a List of Model objects with the data found for the filter.
	 * 
	 * @param clazz - the Model instance
	 * @param filter - the Filter to be applied to the query
	 * @param lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @param limit - the max rows to bring, or NO_LIMIT
	 * @return - the List of Model objects found
	 */
	public List<ListModel> search(Class<?> clazz, Filter filter, boolean lazyLoad, int limit) {
		try {
			Model model = (Model) clazz.newInstance();
			
			List<ListModel> lModel = new ArrayList<ListModel>();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			Cursor cursor;
			
			String columns[] = model.getColumns();
			
			// The filter must not be null here, unlike getAll. NO_LIMIT omits the LIMIT clause;
			// any other value is passed as the row limit.
			if (limit == NO_LIMIT) {
				cursor = db.query(model.getTable(), 
						  	  	  columns, 
						  	  	  filter.getWhere(), 
						  	  	  filter.getValues(), 
						  	  	  null, null, filter.getOrderBy());
			} else {
				cursor = db.query(model.getTable(), 
								  columns, 
								  filter.getWhere(), 
								  filter.getValues(), 
								  null, null, filter.getOrderBy(), String.valueOf(limit));
			}
	    	
	    	if (cursor.moveToFirst()) {
	    		do {			
	    			Model mdl = model.getModel(cursor);
									
					if (mdl.hasRelationship() && !lazyLoad) {
						Cursor childCursor = db.query(mdl.getRelationalTable(), 
													  mdl.getColumnsRelationship(), 
													  mdl.getPkColumn().concat(" = ?"), 
													  new String[]{mdl.getId()}, 
													  null, null, null);
						
				    	if (childCursor.moveToFirst()) {
				    		do {
				    			Model child = mdl.getModelRelationship(childCursor);
								if (child != null) {
									mdl.add((ListModel) child);
								}
				    		} while (childCursor.moveToNext());
						}
				    	
				    	childCursor.close();
					}
					
	    			lModel.add((ListModel) mdl);	    			
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
	    	return lModel;
    	} catch (Exception ex) {
    		Utils.handleException("GenericDAO.search", ex);
    	}
    	return null;
	}
	
	/**
	 * Returns a Model object found for the query.
	 * 
	 * @param clazz - the Model instance
	 * @param  lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @return - the Model instance found
	 */
	public Model getUniqueResult(Class<?> clazz, boolean lazyLoad) {
		try {
			Model model = (Model) clazz.newInstance();
		
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			// There is no WHERE clause, so only the first row of the table is read. This suits
			// tables expected to hold one row.
			Cursor cursor = db.rawQuery("SELECT * FROM " + model.getTable(), null);
			boolean existsModel = false;
			
	    	if (cursor.moveToFirst()) {
	    		existsModel = true;
    			model = model.getModel(cursor);
				
				if (model.hasRelationship() && !lazyLoad) {
					Cursor childCursor = db.query(model.getRelationalTable(), 
												  model.getColumnsRelationship(), 
												  model.getRelationshipPkColumn().concat(" = ?"), 
												  new String[]{model.getId()}, 
												  null, null, null);
					
			    	if (childCursor.moveToFirst()) {
			    		do {
							Model mdlRelationship = model.getModelRelationship(childCursor);
							if (mdlRelationship != null) {
								model.add((ListModel) mdlRelationship);
							}
			    		} while (childCursor.moveToNext());
					}
			    	
			    	childCursor.close();
				}
	    	}
	    	cursor.close();
	    	
	    	// When no row matched, null is returned instead of the blank instance created above.
	    	if (!existsModel) {
	    		model = null;
	    	}
	    	
	    	return model;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getUniqueResult", ex);
		}
		return null;
	}
	
	/**
	 * Returns a Model object found for the id ao the Model instance
	 * 
	 * @param clazz - the Model instance
	 * @param id - the object id
	 * @param  lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @return - the Model instance found
	 */
	public Model get(Class<?> clazz, int id, boolean lazyLoad) {
		try {
			Model model = (Model) clazz.newInstance();
		
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			// The lookup uses SQLite's ROWID, not the model's primary key column.
			Cursor cursor = db.rawQuery("SELECT * FROM " + model.getTable() + " WHERE ROWID = ?", 
										new String[]{ String.valueOf(id) });
			boolean existsModel = false;
			
	    	if (cursor.moveToFirst()) {
	    		existsModel = true;
	    		model = model.getModel(cursor);
				
				if (model.hasRelationship() && !lazyLoad) {
					Cursor childCursor = db.query(model.getRelationalTable(), 
												  model.getColumnsRelationship(), 
												  model.getRelationshipPkColumn().concat(" = ?"), 
												  new String[]{model.getId()}, 
												  null, null, null);
					
			    	if (childCursor.moveToFirst()) {
			    		do {
							Model mdlRelationship = model.getModelRelationship(childCursor);
							if (mdlRelationship != null) {
								model.add((ListModel) mdlRelationship);
							}
			    		} while (childCursor.moveToNext());
					}
			    	
			    	childCursor.close();
				}
	    	}
	    	cursor.close();
	    	
	    	if (!existsModel) {
	    		model = null;
	    	}
	    	
	    	return model;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.get(int, boolean)", ex);
		}
		return null;
	}
	
	/**
	 * Returns a Model object found for the id ao the Model instance contained in the model instance
	 * 
	 * @param model - the Model instance
	 * @param  lazyLoad - indicates if the relationship is loaded eagerly or lazily
	 * @return - the Model instance found
	 */
	public Model getById(Model model, boolean lazyLoad) {
		try {
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			
			String columns[] = model.getColumns();
			Cursor cursor = db.query(model.getTable(), columns, model.getPkColumn().concat(" = ?"), 
									 new String[] {model.getId()}, null, null, null);
			boolean existsModel = false;
			
	    	if (cursor.moveToFirst()) {
	    		existsModel = true;
	    		// The returned object is whatever getModel builds from the row; the caller's
	    		// instance only supplies the key.
	    		model = model.getModel(cursor);
				
				if (model.hasRelationship() && !lazyLoad) {
					Cursor childCursor = db.query(model.getRelationalTable(), 
												  model.getColumnsRelationship(), 
												  model.getRelationshipPkColumn().concat(" = ?"), 
												  new String[]{model.getId()}, 
												  null, null, null);
					
			    	if (childCursor.moveToFirst()) {
			    		do {
							Model child = model.getModelRelationship(childCursor);
							if (child != null) {
								model.add((ListModel) child);
							}
			    		} while (childCursor.moveToNext());
					}
			    	
			    	childCursor.close();
				}
	    	}
	    	cursor.close();
	    	
	    	if (!existsModel) {
	    		model = null;
	    	}
	    	
	    	return model;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getById(Model, boolean)", ex);
		}
		return null;
	}
	
	/**
	 * Returns a Artist object for the Album instance passed as parameter.
	 * 
	 * @param album - the album instance
	 * @return - the artist found
	 */
	public Artist getArtistForAlbum(Album album) {
		try {
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			
			String columns[] = {"ARTIST_ID", "ALBUM_ID"};
			Cursor cursor = db.query("ARTIST_ALBUM", columns, columns[1].concat(" = ?"), 
									 new String[] {album.getId()}, null, null, null);
			Artist artist = null;
	    	if (cursor.moveToFirst()) {
	    		String artistId = cursor.getString(0);
	    		// Only the first ARTIST_ALBUM row for the album is used, and the artist is loaded
	    		// without its relationships.
	    		artist = (Artist) getById(new Artist(artistId), true);
	    	}
	    	cursor.close();
	    	
	    	return artist;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getArtistForAlbum(Album)", ex);
		}
		return null;
	}
	
	/**
	 * Saves a Model object.
	 * 
	 * @param model - the Model instance to be saved
	 */
	public void save(Model model) {
		save(model, true);
	}
	
	/**
	 * Saves a Model object.
	 * 
	 * @param model - the Model instance to be saved
	 * @param clear - indicates if the download cache structure has to be erased
	 */
	public void save(Model model, boolean clear) {
		// The download cache is marked stale before the write, so it is marked even when the save
		// then fails.
		if (clear) {
			clearDownloadCache = true;
		}
		try {
			ContentValues values = model.getContentValues(); 
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			
			// The row is updated or inserted depending on whether the primary key is already
			// present, so repeated saves do not duplicate the main row.
			if (exists(model, db)) {
				db.update(model.getTable(), values, model.getPkColumn().concat(" = ?"), 
						  new String[]{model.getId()});
			} else {
				db.insert(model.getTable(), null, values);
			}
			
			// With this flag, every existing relation row is removed first. The loop below then
			// inserts the full list without checking for duplicates.
			if (model.isRemoveRelationalTableOnSync()) {
				delete(model, true);
			}
			
			if (model.hasRelationship() && model.getRelationshipSize() > 0) {
				List<ContentValues> lValues = model.getContentValuesRelationship();
				for (int i = 0; i < lValues.size(); i++) {
					if (model.isRemoveRelationalTableOnSync()) {
						db.insert(model.getRelationalTable(), null, lValues.get(i));
					} else {
						// Without the flag, relation rows are added only if missing, so rows
						// absent from the model are kept. Position i in the values list must match
						// related model i, since existsRelationship reads model.get(i).
						if (!existsRelationship(model, db, i)) {
							db.insert(model.getRelationalTable(), null, lValues.get(i));
						}
					}
				}
			}
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.save", ex);
		}
	}
	
	/**
	 * Deletes a Model object.
	 * 
	 * @param model - the Model instance to be deleted
	 */
	public void delete(Model model) {
		delete(model, false);
	}
	
	/**
	 * Deletes a Model object.
	 * 
	 * @param model - the Model instance to be deleted
	 * @param onlyRelationship - indicates if only the relationshpi has to be removed
	 */
	public void delete(Model model, boolean onlyRelationship) {
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		// There is no try block here, so database errors reach the caller, unlike the other
		// methods.
		if (!onlyRelationship) {
			db.delete(model.getTable(), model.getPkColumn().concat(" = ?"), 
					  new String[]{model.getId()});
		}
		
		// Relation rows are removed by the relationship key column even when only the relationship
		// is requested.
		if (model.hasRelationship()) {
			db.delete(model.getRelationalTable(), model.getRelationshipPkColumn().concat(" = ?"), 
					  new String[]{model.getId()});
		}
	}
	
	/**
	 * Deletes all objects from the table for the Model object.
	 * 
	 * @param clazz - the Model instance to use as filter to delete
	 */
	public void deleteAll(Class<?> clazz) {
		deleteAll(clazz, false, false);
	}
	
	/**
	 * Deletes all objects from the temporary or song cloud table for the Model object.
	 * 
	 * @param clazz - the Model instance
	 * @param isTemporary - indicates the temporary table
	 * @param isCloud - indicates the song cloud table
	 */
	public void deleteAll(Class<?> clazz, boolean isTemporary, boolean isCloud) {
		try {
			Model model = (Model) clazz.newInstance();
			model.setTemporary(isTemporary);
			model.setCloud(isCloud);
	    	SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
	    	// VACUUM rebuilds the database file to release freed space. SQLite rejects it inside a
	    	// transaction, so this method must not run within one.
	    	db.execSQL("DELETE FROM ".concat(model.getTable()));
	    	db.execSQL("VACUUM");
	    	
	    	if (model.hasRelationship()) {
	    		db.execSQL("DELETE FROM ".concat(model.getRelationalTable()));
	    		db.execSQL("VACUUM");
	    	}
		} catch (Exception ex){
			Utils.handleException("GenericDAO.deleteAll", ex);
		}
    }
	
	/**
	 * Returns the size for the Model object.
	 * 
	 * @param clazz - the Model instance
	 */
	public long getSize(Class<?> clazz) {
		return getSize(clazz, null, false, false);
	}
	
	/**
	 * Returns the size for the temporary or song cloud tables for the Model object and the filter.
	 * 
	 * @param clazz - the Model instance
	 */
	public long getSize(Class<?> clazz, Filter filter, boolean isTemporary, boolean isCloud) {
		long size = 0;
		try {
			Model model = (Model) clazz.newInstance();
			model.setTemporary(isTemporary);
			model.setCloud(isCloud);
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
			Cursor cursor;
			
			if (filter != null) {
				// The filter's where clause must not be empty, because " WHERE " is always
				// appended.
				cursor = db.rawQuery("SELECT COUNT(*) FROM ".concat(model.getTable()).concat(" WHERE ").concat(filter.getWhere()), 
								 	 filter.getValues());
			} else {
				cursor = db.rawQuery("SELECT COUNT(*) FROM ".concat(model.getTable()), 
						 			 null);
			}
	    	if (cursor.moveToFirst()) {
	    		size = cursor.getLong(0);
	    	}
	    	
	    	cursor.close();
	    	
	    	return size;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getSize", ex);
		}
		
		// A failed count returns 0.
		return size;
	}
	
	/**
	 * Returns the album size.
	 */
	public long getAlbumSize() {
		// -1 means not yet counted. The count stays cached until setClearSizeCache resets it; a
		// failed query leaves -1, so the next call retries.
		if (albumSize == -1) {
			try {
				Audio model = new Audio();
							
				SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		    	// COUNT(DISTINCT) in SQLite ignores NULL, so audios without an album id add
		    	// nothing.
		    	Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT ALBUM_ID) FROM ".concat(model.getTable()), null);
		    	if (cursor.moveToFirst()) {
		    		albumSize = cursor.getLong(0);
		    	}
		    	
		    	cursor.close();
		    	
			} catch (Exception ex) {
				Utils.handleException("GenericDAO.getAlbumSize", ex);
			}
		}
		
		return albumSize;
	}
	
	/**
	 * Returns the album list ignoring the repeated ones.
	 */
	public List<ListModel> getFilteredAlbums() {
		List<ListModel> lAlbums = new ArrayList<ListModel>();
		
		try {
			Audio model = new Audio();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
	    	// DISTINCT applies to the id and name pair, so one id stored with two names yields two
	    	// albums.
	    	Cursor cursor = db.rawQuery("SELECT DISTINCT ALBUM_ID, ALBUM_NAME FROM ".concat(model.getTable()) 
	    								.concat(" ORDER BY ALBUM_NAME"), 
	    								null);
	    	if (cursor.moveToFirst()) {
	    		do {
	    			lAlbums.add(new Album(cursor.getString(0), cursor.getString(1)));
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getFilteredAlbums", ex);
		}
		
		return lAlbums;
	}
	
	/**
	 * Returns the artist size.
	 */
	public long getArtistSize() {
		// -1 means not yet counted. The count stays cached until setClearSizeCache resets it; a
		// failed query leaves -1, so the next call retries.
		if (artistSize == -1) {
			try {
				Audio model = new Audio();
				
				SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		    	Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT ARTIST_ID) FROM ".concat(model.getTable()), null);
		    	if (cursor.moveToFirst()) {
		    		artistSize = cursor.getLong(0);
		    	}
		    	
		    	cursor.close();
		    	
			} catch (Exception ex) {
				Utils.handleException("GenericDAO.getArtistSize", ex);
			}
		}
		
		return artistSize;
	}
	
	/**
	 * Returns the artist list ignoring the repeated ones.
	 */
	public List<ListModel> getFilteredArtists() {
		List<ListModel> lArtist = new ArrayList<ListModel>();
		
		try {
			Audio model = new Audio();
			
			SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
	    	// DISTINCT applies to the id and name pair, so one id stored with two names yields two
	    	// artists.
	    	Cursor cursor = db.rawQuery("SELECT DISTINCT ARTIST_ID, ARTIST_NAME FROM ".concat(model.getTable()) 
	    								.concat(" ORDER BY ARTIST_NAME"), 
	    								null);
	    	if (cursor.moveToFirst()) {
	    		do {
	    			lArtist.add(new Artist(cursor.getString(0), cursor.getString(1)));
	    		} while (cursor.moveToNext());
	    	}
	    	
	    	cursor.close();
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.getFilteredArtists", ex);
		}
		
		return lArtist;
	}
	
	/**
	 * Returns true if an object exists.
	 * 
	 * @param model - the Model instance with the data
	 * @param db - the database connection
	 * @return true - if the object exists 
	 */
	private boolean exists(Model model, SQLiteDatabase db) {
		boolean result = false;
		try {
			Cursor cursor = db.rawQuery(	"SELECT COUNT(*) FROM ".concat(model.getTable())
											.concat(" WHERE ").concat(model.getPkColumn())
											.concat(" = ?"), new String[] {model.getId()});
	    	
	    	if (cursor.moveToFirst()) {
	    		if (cursor.getLong(0) > 0) {
	    			result = true;
	    		} else {
	    			result= false;
	    		}
	    	}
	    	cursor.close();
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.exists", ex);
			// A failed check reports the row as missing, so save then inserts instead of updating.
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns true if the relationship object exists.
	 * 
	 * @param mdlPrincipal - the Model instance with the data
	 * @param db - the database connection
	 * @param position - the position of the related object in the model
	 * @return true - if the object exists 
	 */
	private boolean existsRelationship(Model mdlPrincipal, SQLiteDatabase db, int position) {
		try {
			Model mdlRelationship = mdlPrincipal.get(position);
			boolean exists = false;
			
			Cursor cursor;
			
			// A compound key matches on both the principal id and the related id. Otherwise a
			// related id counts as present when it appears under any principal.
			if (mdlPrincipal.isRelationshipPkCompound()) {
				cursor = db.rawQuery(
						"SELECT COUNT(*) FROM ".concat(mdlPrincipal.getRelationalTable())
						.concat(" WHERE ").concat(mdlPrincipal.getRelationshipPkColumn())
						.concat(" = ? AND ")
						.concat(mdlPrincipal.getRelationshipFkColumn())
						.concat(" = ?"), new String[] { mdlPrincipal.getId(), mdlRelationship.getId() });
				
			} else {
				cursor = db.rawQuery(
						"SELECT COUNT(*) FROM ".concat(mdlPrincipal.getRelationalTable())
						.concat(" WHERE ").concat(mdlPrincipal.getRelationshipFkColumn())
						.concat(" = ?"), new String[] { mdlRelationship.getId() });
			}
	    	
	    	if (cursor.moveToFirst()) {
	    		long count = cursor.getLong(0);
	    		if (count > 0) {
	    			exists = true;
	    		} else {
	    			exists = false;
	    		}
	    	}
	    	cursor.close();
	    	
	    	return exists;
	    	
		} catch (Exception ex) {
			Utils.handleException("GenericDAO.existsRelationship", ex);
		}
		// Any failure reports the relationship as missing, so save then inserts it.
		return false;
	}
	
	/**
	 * Removes all data from the database.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			// All deletes share one transaction. If any fails, endTransaction rolls them all back.
			db.beginTransaction();
			db.delete("CONFIGURATION", null, null);
			db.delete("STATISTICS", null, null); 
			db.delete("SEQUENCE", null, null);
			db.delete("ALBUM", null, null);
			db.delete("ARTIST", null, null);
			db.delete("ARTIST_ALBUM", null, null);
			db.delete("AUDIO", null, null);
			db.delete("AUDIO_TMP", null, null);
			db.delete("AUDIO_CLOUD", null, null);
			db.delete("PLAYLIST", null, null);
			db.delete("PLAYLIST_AUDIO", null, null);
			db.delete("QUEUE", null, null);
			db.delete("QUEUE_AUDIO", null, null);
			db.delete("USER", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.handleException("GenericDAO.clearDatabase", e);
		} finally {
			db.endTransaction();
			// This runs even after a rollback. The caches held by this class are not reset here.
			DataManager.getInstance().clearDataManager();
		}
	}
	
	/**
	 * Returns true if the artist or album has no audios.
	 * 
	 * @param model - the model to check empty cache.
	 * @return true if the model is an artist or album without audios.
	 */
	public synchronized boolean isModelEmpty(Model model) {
		if (model instanceof Artist || model instanceof Album) {
			// The id sets are rebuilt from every audio row. An artist or album whose id is not
			// found among the audios counts as empty.
			if (emptyArtists == null || emptyAlbums == null || clearSizeCache) {
				emptyArtists = new Hashtable<String, String>();
				emptyAlbums= new Hashtable<String, String>();
				try {
					List<Model> lModels = getAll(Audio.class, true);
					for (int i = 0; i < lModels.size(); i++) {
						Audio audio = (Audio) lModels.get(i);
						String artistId = audio.getArtist().getId();
						String albumId = audio.getAlbum().getId();
						
						emptyArtists.put(artistId, artistId);
						emptyAlbums.put(albumId, albumId);
					}
				} catch (Exception ex) {
					// ignored, the cache stays partial
				}
			}
			
			// The flag is reset even when the rebuild failed, so later calls read the partial sets
			// until the flag is set again.
			clearSizeCache = false;
			
			if (model instanceof Artist) {
				return !emptyArtists.containsKey(model.getId());
			} else if (model instanceof Album) {
				return !emptyAlbums.containsKey(model.getId());
			}
		}
		// Models that are neither Artist nor Album never count as empty.
		return false;
	}
	
	/**
	 * Filters out the albums without audios.
	 * 
	 * @param albums - the album list to filter
	 * @return the filtered albums
	 */
	public List<ListModel> filterEmptyAlbums(List<ListModel> albums) {
		List<ListModel> filteredAlbums = new ArrayList<ListModel>();
		
		for (ListModel model : albums) {
			// isModelEmpty returns true for a model without audios, so only models with audios are
			// kept. Any ListModel is accepted.
			boolean empty = isModelEmpty(model);
			if (!empty) {
				filteredAlbums.add(model);
			}
		}
		
		return filteredAlbums;
	}
	
	/**
	 * Filters out the artists without audios.
	 * 
	 * @param artists - the artist list to filter
	 * @return the filtered artists
	 */
	public List<ListModel> filterEmptyArtists(List<ListModel> artists) {
		List<ListModel> filteredArtists = new ArrayList<ListModel>();
		 
		for (ListModel model : artists) {
			// isModelEmpty returns true for a model without audios, so only models with audios are
			// kept.
			boolean empty = isModelEmpty(model);
			if (!empty) {
				filteredArtists.add(model);
			}
		}
		
		return filteredArtists;
	}
	
	/**
	 * Returns true if the model is offline.
	 * 
	 * @param model - the model to check download cache.
	 * @return boolean if model is in cache.
	 */
	public synchronized Boolean isModelDownloaded(Model model) {
		// A null model returns true.
		Boolean result = true;
		if (model != null) {
			if (model instanceof Playlist) {
				// The cache is rebuilt when this playlist has no entry yet or the flag is set.
				// Only this playlist is recomputed. This branch never resets clearDownloadCache,
				// so while the flag stays set, each playlist call starts a fresh map.
				if (playlists == null || playlists.get(model.getId()) == null || clearDownloadCache) {
					
					if (playlists == null || clearDownloadCache) {
						playlists = new Hashtable<String, Boolean>();
					} 
					
					try {
						Playlist playlist = (Playlist) getById(model, false);
						
						// The playlist starts as offline and turns false at the first audio not
						// downloaded, so a playlist with no audios counts as offline.
						playlists.put(model.getId(), Boolean.TRUE);
						for (int i = 0; i < playlist.getlAll().size(); i++) {
							Audio audio = (Audio) playlist.getlAll().get(i);
							if (!audio.isDownloaded()){
								playlists.put(model.getId(), Boolean.FALSE);
								break;
							}
						}
					} catch (Exception ex) {
						// ignored, the cache stays partial
					}
				}
				
				Boolean isDownloaded = playlists.get(model.getId());
				// An id with no cached entry, for example after a failed rebuild, reads as not
				// offline.
				result = (isDownloaded == null ? false : isDownloaded);
			} else if (model instanceof Artist || model instanceof Album) {
				if (artists == null || albums == null || clearDownloadCache) {
					artists = new Hashtable<String, Boolean>();
					albums = new Hashtable<String, Boolean>();
					albumsByArtist = new Hashtable<String, List<String>>();
					
					try {
						List<Model> lModels = getAll(Audio.class, true);
						for (int i = 0; i < lModels.size(); i++) {
							Audio audio = (Audio) lModels.get(i);
							String artistId = audio.getArtist().getId();
							String albumId = audio.getAlbum().getId();
							
							Boolean albumOffline = albums.get(albumId);
							if (albumOffline == null) {
								// An album is offline only when every one of its audios is
								// downloaded. Example: audios downloaded, not downloaded,
								// downloaded give TRUE, then FALSE, and it stays FALSE.
								albums.put(albumId, audio.isDownloaded() ? Boolean.TRUE : Boolean.FALSE);
							} else if (albumOffline && !audio.isDownloaded()) {
								albums.put(albumId, Boolean.FALSE);
							}
							
							List<String> albumsArtist = albumsByArtist.get(artistId);
							if (albumsArtist != null) {
								if (albumsArtist.indexOf(albumId) == -1) {
									albumsArtist.add(albumId);
								}
							} else {
								albumsArtist = new ArrayList<String>();
								albumsArtist.add(albumId);
								albumsByArtist.put(artistId, albumsArtist);
							}
						}
						
						// This second pass runs only after the loop above has seen every audio,
						// because an album's offline state is final only once all its audios are
						// counted.
						Enumeration<String> artistIds = albumsByArtist.keys();
						while (artistIds.hasMoreElements()) {
							String artistId = artistIds.nextElement();
							List<String> albumIds = albumsByArtist.get(artistId);
							for (int i = 0; i < albumIds.size(); i++) {
								String albumId = albumIds.get(i);
								Boolean artistOffline = artists.get(artistId);
								Boolean albumOffline = albums.get(albumId);
								
								if (artistOffline == null) {
									// An artist starts with the state of its first album and turns
									// false on any album that is not offline, so it is true only
									// when every album is offline. If the first album is false, it
									// stays false; once false, the rest of that artist's albums
									// are skipped.
									artists.put(artistId, albumOffline);
								} else if (artistOffline && !albumOffline) {
									artists.put(artistId, Boolean.FALSE);
									break;
								}
							}
						}
					} catch (Exception ex) {
						// ignored, the cache stays partial
					}
				}
				// This map is only scratch space for a rebuild, so it is dropped after every call.
				// It is rebuilt from scratch only when artists or albums is null or
				// clearDownloadCache is set.
				albumsByArtist = null;
				
				// The flag is consumed by the first artist or album lookup after it was set.
				clearDownloadCache = false;
				
				if (model instanceof Artist) {
					Boolean isDownloaded = artists.get(model.getId());
					result = (isDownloaded == null ? false : isDownloaded);
				} else if (model instanceof Album) {
					Boolean isDownloaded = albums.get(model.getId());
					result = (isDownloaded == null ? false : isDownloaded);
				}
			} else {
				// Any other model must be a Media; any other type throws ClassCastException here.
				result = ((Media) model).isDownloaded();
			}
		}
		return result;
	}
	
	/**
	 * Returns true if the model is can be downloaded.
	 * 
	 * @param model - the model to check download cache.
	 * @return boolean if model is in cache.
	 */
	public synchronized Boolean isModelDownloadable(Model model) {
		Boolean result = true;
		if (model != null) {
			if (model instanceof Playlist) {
				if (playlistsDownloadable == null || playlistsDownloadable.get(model.getId()) == null || clearDownloadableCache) {
					
					if (playlistsDownloadable == null || clearDownloadableCache) {
						playlistsDownloadable = new Hashtable<String, Boolean>();
					} 
					
					try {
						Playlist playlist = (Playlist) getById(model, false);
						
						// The playlist starts as not downloadable and turns true at the first
						// downloadable audio, so a playlist with no audios is not downloadable.
						playlistsDownloadable.put(model.getId(), Boolean.FALSE);
						for (int i = 0; i < playlist.getlAll().size(); i++) {
							Audio audio = (Audio) playlist.getlAll().get(i);
							if (audio.isDownloadable()){
								playlistsDownloadable.put(model.getId(), Boolean.TRUE);
								break;
							}
						}
					} catch (Exception ex) {
						// ignored, the cache stays partial
					}
				}
				
				Boolean isDownloadable = playlistsDownloadable.get(model.getId());
				result = (isDownloadable == null ? false : isDownloadable);
			} else if (model instanceof Artist || model instanceof Album) {
				if (artistsDownloadable == null || albumsDownloadable == null || clearDownloadableCache) {
					artistsDownloadable = new Hashtable<String, Boolean>();
					albumsDownloadable = new Hashtable<String, Boolean>();
					albumsByArtistDownloadable = new Hashtable<String, List<String>>();
					
					try {
						List<Model> lModels = getAll(Audio.class, true);
						for (int i = 0; i < lModels.size(); i++) {
							Audio audio = (Audio) lModels.get(i);
							String artistId = audio.getArtist().getId();
							String albumId = audio.getAlbum().getId();
							
							Boolean albumDownloadable = albumsDownloadable.get(albumId);
							if (albumDownloadable == null) {
								// Unlike the offline check, an album is downloadable as soon as
								// any one of its audios is downloadable. Example: not, not,
								// downloadable gives FALSE, FALSE, then TRUE.
								albumsDownloadable.put(albumId, audio.isDownloadable() ? Boolean.TRUE : Boolean.FALSE);
							} else if (!albumDownloadable && audio.isDownloadable()) {
								albumsDownloadable.put(albumId, Boolean.TRUE);
							}
							
							List<String> albumsArtist = albumsByArtistDownloadable.get(artistId);
							if (albumsArtist != null) {
								if (albumsArtist.indexOf(albumId) == -1) {
									albumsArtist.add(albumId);
								}
							} else {
								albumsArtist = new ArrayList<String>();
								albumsArtist.add(albumId);
								albumsByArtistDownloadable.put(artistId, albumsArtist);
							}
						}
						
						Enumeration<String> artistIds = albumsByArtistDownloadable.keys();
						while (artistIds.hasMoreElements()) {
							String artistId = artistIds.nextElement();
							List<String> albumIds = albumsByArtistDownloadable.get(artistId);
							for (int i = 0; i < albumIds.size(); i++) {
								String albumId = albumIds.get(i);
								Boolean albumDownloadable = albumsDownloadable.get(albumId);
								Boolean artistDownloadable = artistsDownloadable.get(artistId);
								
								if (artistDownloadable == null) {
									// An artist is downloadable when any of its albums is. The
									// loop stops once it turns true.
									artistsDownloadable.put(artistId, albumDownloadable);
								} else if (!artistDownloadable && albumDownloadable) {
									artistsDownloadable.put(artistId, Boolean.TRUE);
									break;
								}
							}
						}
					} catch (Exception ex) {
						// ignored, the cache stays partial
					}
				}
				albumsByArtistDownloadable = null;
				
				// The flag is consumed by the first artist or album lookup after it was set.
				clearDownloadableCache = false;
				
				if (model instanceof Artist) {
					Boolean isDownloadable = artistsDownloadable.get(model.getId());
					result = (isDownloadable == null ? false : isDownloadable);
				} else if (model instanceof Album) {
					Boolean isDownloadable = albumsDownloadable.get(model.getId());
					result = (isDownloadable == null ? false : isDownloadable);
				}
			} else {
				result = ((Media) model).isDownloadable();
			}
		}
		return result;
	}
	
	/**
	 * Sets the clear download cache
	 * 
	 * @param clearDownloadCache - indicates if the download cache has to be cleared
	 */
	public void setClearDownloadCache(boolean clearDownloadCache) {
		// The flag is consumed by the next artist or album lookup in isModelDownloaded.
		this.clearDownloadCache = clearDownloadCache;
	}
	
	/**
	 * Sets the clear downloadable cache
	 * 
	 * @param clearDownloadableCache - indicates if the downloadable cache has to be cleared
	 */
	public void setClearDownloadableCache(boolean clearDownloadableCache) {
		// The flag is consumed by the next artist or album lookup in isModelDownloadable.
		this.clearDownloadableCache = clearDownloadableCache;
	}
	
	/**
	 * Sets the clear size cache
	 * 
	 * @param clearSizeCache - indicates if the size cache has to be cleared
	 */
	public void setClearSizeCache(boolean clearSizeCache) {
		// Passing false still resets both counts to -1, so they are recomputed on the next call.
		this.clearSizeCache = clearSizeCache;
		this.artistSize = -1;
		this.albumSize = -1;
	}
	
	/**
	 * Clears the instance
	 */
	public void clearInstance() {
		// The next getInstance call creates a new object with empty caches; references already
		// held keep the old one.
		instance = null;
	}
}
