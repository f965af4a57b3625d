package net.galvalor.brecher_trainers.data;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

import org.ladysnake.cca.api.v3.component.Component;

public class LeaguePlayerComponent implements Component {
    private final LeaguePlayerData data = new LeaguePlayerData();
    
    public LeaguePlayerData getData() {
        return data;
    }
    
    public void readFromNbt(class_2487 nbt, class_7225.class_7874 wrapperLookup) {
        // The lookup argument comes before the tag here, unlike this method's own parameters.
        data.deserializeNBT(wrapperLookup, nbt);
    }
    
    public void writeToNbt(class_2487 nbt, class_7225.class_7874 wrapperLookup) {
        class_2487 saved = data.serializeNBT(wrapperLookup);
        // Keys are copied one by one into the given tag. Keys that serializeNBT does not write are
        // left as they were.
        for (String key : saved.method_10541()) {
            nbt.method_10566(key, saved.method_10580(key));
        }
    }
}
