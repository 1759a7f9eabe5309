/*
 * Maps the numeric media type id found in publication JSON to a display label, an icon drawable
 * resource and a stored type code. The private id constants are matched in a single switch inside
 * fromValue, the package-private factory that Object.init uses while parsing media items. Each
 * call builds a new instance, so no state is shared between items, and the class is Serializable
 * so it can travel with its Object.
 */
package com.norroto.json;

import com.norroto.R;

import java.io.Serializable;

public class ObjectType implements Serializable {
    private static final int ANIMATION = 0;
    private static final int AUDIO = 1;
    private static final int AUDIOVISUAL = 2;
    private static final int GAME = 3;
    private static final int INTERACTIVEMAP = 4;
    private static final int INTERACTIVEMULTIMEDIA = 5;
    private static final int SIMULATOR = 6;
    private static final int VIDEO = 7;
    private static final int MOVIE = 8;
    private static final int ACTIVITY = 9;
    /**
     * Display text for the type; stays null when fromValue receives an id it has no case for.
     */
    private String label;
    /**
     * Type code written by fromValue; for some ids it is not the id that was passed in.
     */
    private int type;
    /**
     * Android drawable resource id of the type's icon, 0 while unset.
     */
    private int resource;
    /**
     * Ids 10, 11, 13 and 14 are declared after the instance fields; no constant exists for 12.
     */
    private static final int INTERACTIVE = 10;
    private static final int ACTIVITY_WITHOUT_FOLLOWUP = 11;
    private static final int VIDEO_3D = 13;
    private static final int EXTERNAL_LINK = 14;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    /**
     * Every handled id (0 to 11, 13 and 14) sets all three fields. Any other id, such as 12 or -1,
     * matches no case, so label stays null and resource and type stay 0. Ids 11, 13 and 14 store
     * SIMULATOR, so getType returns 6 for them instead of their own id. Id 11 also reuses the
     * label and icon of ACTIVITY, and 10 shares its icon with 5.
     */
    static ObjectType fromValue(int value) {
        ObjectType objectType = new ObjectType();
        switch(value) {
            case ANIMATION:
                objectType.setLabel("Animação");
                objectType.setResource(R.drawable.ico_interactivity_animation);
                objectType.setType(ANIMATION);
                break;
            case AUDIO:
                objectType.setLabel("Áudio");
                objectType.setResource(R.drawable.ico_interactivity_audio);
                objectType.setType(AUDIO);
                break;
            case AUDIOVISUAL:
                objectType.setLabel("Audiovisual");
                objectType.setResource(R.drawable.ico_interactivity_audiovisual);
                objectType.setType(AUDIOVISUAL);
                break;
            case GAME:
                objectType.setLabel("Jogo");
                objectType.setResource(R.drawable.ico_interactivity_game);
                objectType.setType(GAME);
                break;
            case INTERACTIVEMAP:
                objectType.setLabel("Mapa interativo");
                objectType.setResource(R.drawable.ico_interactivity_map);
                objectType.setType(INTERACTIVEMAP);
                break;
            case INTERACTIVEMULTIMEDIA:
                objectType.setLabel("Multimídia interativa");
                objectType.setResource(R.drawable.ico_interactivity_touch);
                objectType.setType(INTERACTIVEMULTIMEDIA);
                break;
            case SIMULATOR:
                objectType.setLabel("Simulador");
                objectType.setResource(R.drawable.ico_interactivity_scale);
                objectType.setType(SIMULATOR);
                break;
            case VIDEO:
                objectType.setLabel("Vídeo");
                objectType.setResource(R.drawable.ico_interactivity_video);
                objectType.setType(VIDEO);
                break;
            case VIDEO_3D:
                objectType.setLabel("Vídeo 3D");
                objectType.setResource(R.drawable.ico_video_3d);
                objectType.setType(SIMULATOR);
                break;
            case MOVIE:
                objectType.setLabel("Filme");
                objectType.setResource(R.drawable.ico_interactivity_video2);
                objectType.setType(MOVIE);
                break;
            case ACTIVITY:
                objectType.setLabel("Atividade");
                objectType.setResource(R.drawable.ico_interactivity_assessment);
                objectType.setType(ACTIVITY);
                break;
            case ACTIVITY_WITHOUT_FOLLOWUP:
                objectType.setLabel("Atividade");
                objectType.setResource(R.drawable.ico_interactivity_assessment);
                objectType.setType(SIMULATOR);
                break;
            case EXTERNAL_LINK:
                objectType.setLabel("Link Externo");
                objectType.setResource(R.drawable.ic_external_link);
                objectType.setType(SIMULATOR);
                break;
            case INTERACTIVE:
                objectType.setLabel("Interatividade");
                objectType.setResource(R.drawable.ico_interactivity_touch);
                objectType.setType(INTERACTIVE);
        }
        return objectType;
    }
}
