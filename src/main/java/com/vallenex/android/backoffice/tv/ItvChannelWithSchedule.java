package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

/**
 * A channel found by a search, with its current program (null if unknown). It is the channel
 * itself (shares its units), so playing it plays the channel.
 */
public class ItvChannelWithSchedule extends ItvChannelObject implements ChannelScheduleCarrier {

    private final TvChannel channel;
    private final TvProgram schedule;

    public ItvChannelWithSchedule(TvChannel channel, TvProgram schedule) {
        // Nothing is parsed; the object takes the channel's common-info, playable, channel and
        // parental units, so a unit the channel type gains must also be set here.
        super();
        this.channel = channel;
        this.schedule = schedule;
        setCommonInfo(channel.getCommonInfoUnit());
        setPlayableUnit(channel.getPlayableUnit());
        setTvChannelUnit(channel.getTvChannelUnit());
        setParentallyRestrictedUnit(channel.getParentallyRestrictedUnit());
    }

    @Override
    public TvChannel getChannel() {
        return channel;
    }

    @Override
    public TvProgram getSchedule() {
        return schedule;
    }
}
