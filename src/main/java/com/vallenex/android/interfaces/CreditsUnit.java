package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/**
 * Contains the people of a content item (actors, hosts, directors), as lists where the back office
 * gives them and as comma-separated names.
 */
public interface CreditsUnit extends Parcelable {

    /**
     * The lists hold people only where the back office sends them; the strings below are set on
     * their own.
     */
    List<ItvPersonObject> getActorsList();

    void setActors(List<ItvPersonObject> actors);

    List<ItvPersonObject> getHostsList();

    void setHosts(List<ItvPersonObject> hosts);

    List<ItvPersonObject> getDirectorsList();

    void setDirectors(List<ItvPersonObject> directors);

    String getActorString();

    void setActorString(String actors);

    String getHostString();

    void setHostString(String hosts);

    /**
     * @return actors and hosts
     */
    String getCastString();

    void setCastString(String cast);

    String getDirectorString();

    void setDirectorString(String directors);
}
