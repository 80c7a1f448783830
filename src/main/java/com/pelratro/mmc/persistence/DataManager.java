/*
 * Keeps the current user, queue, statistics and configuration list in memory as a lazily created
 * singleton loaded from GenericDAO on first access. After construction or clearDataManager, user,
 * queue and statistics are non-null unless a setter is given null, because missing records are
 * replaced with new empty objects. The configuration list has no such fallback and can be null.
 */
package com.pelratro.mmc.persistence;

import com.pelratro.mmc.persistence.model.Configuration;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.Statistics;
import com.pelratro.mmc.persistence.model.User;

import java.util.List;

public final class DataManager {

	private User loggedUser;
	
	private Queue queue;
	
	private Statistics statistics;
	
	private List<Model> configurations;
	
	private static DataManager instance;
	
	/**
	 * Synchronized so that concurrent first calls create and load a single instance.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}
	
	private DataManager() {
		setQueue((Queue) GenericDAO.getInstance().getUniqueResult(Queue.class, false));
		setStatistics((Statistics) GenericDAO.getInstance().getUniqueResult(Statistics.class, true));
		setLoggedUser((User) GenericDAO.getInstance().getUniqueResult(User.class, true));
		setConfigurations(GenericDAO.getInstance().getAll(Configuration.class, false));
		
		if (getLoggedUser() == null) {
			setLoggedUser(new User());
		}
		if (getQueue() == null) {
			setQueue(new Queue());
		}
		if (getStatistics() == null) {
			setStatistics(new Statistics());
		}
	}
	
	public void clearDataManager(){
		setLoggedUser(new User());
		setQueue(new Queue());
		setStatistics(new Statistics());
		// The list stays null until reloadConfiguration or setConfigurations is called.
		configurations = null;
	}
	
	public User getLoggedUser() {
		return loggedUser;
	}

	public void setLoggedUser(User loggedUser) {
		this.loggedUser = loggedUser;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}

	public Queue getQueue() {
		return queue;
	}
	
	public List<Model> getConfigurations() {
		return configurations;
	}

	public void setConfigurations(List<Model> configurations) {
		this.configurations = configurations;
	}

	/**
	 * Replaces the cached list with a fresh read of all Configuration records from GenericDAO.
	 */
	public void reloadConfiguration() {
		setConfigurations(GenericDAO.getInstance().getAll(Configuration.class, false));
	}

}
