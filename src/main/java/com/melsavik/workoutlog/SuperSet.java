/*
 * Serializable record for one logged group of sets: its location, a date-time string, the
 * completed sets as string arrays, and the last rep, last weight and notes. The constructor starts
 * the three text fields as empty strings, not null, with an empty list. setSets keeps the caller's
 * list object itself, so later changes to that list show through getSets.
 */
package com.melsavik.workoutlog;

import java.io.Serializable;
import java.util.ArrayList;

public class SuperSet implements Serializable{
	private int loc;
	private String dateTime;
	private ArrayList<String[]> completedSets;
	private String lastRep;
	private String lastWeight;
	private String notes;
	
	public SuperSet(int loc, String dateTime){
		this.loc = loc;
		this.dateTime = dateTime;
		completedSets = new ArrayList<String[]>();
		lastRep = "";
		lastWeight = "";
		notes = "";
	}
	
	public void setSets(ArrayList<String[]> completedSets){
		this.completedSets = completedSets;
	}
	
	public void setLastRep(String lastRep){
		this.lastRep = lastRep;
	}
	
	public void setLastWeight(String lastWeight){
		this.lastWeight = lastWeight;
	}
	
	public void setNotes(String notes){
		this.notes = notes;
	}
	
	public int getLoc(){
		return loc;
	}
	
	public String getDateTime(){
		return dateTime;
	}
	
	public ArrayList<String[]> getSets(){
		return completedSets;
	}
	
	public String getLastRep(){
		return lastRep;
	}
	
	public String getLastWeight(){
		return lastWeight;
	}
	
	public String getNotes(){
		return notes;
	}
}
