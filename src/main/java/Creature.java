/**
 * A battle unit whose constructor sizes its spell table, hp, stats and state arrays and creates an
 * empty command queue. loadStatTableData picks the stat table row named by state[20], stores two
 * of its columns in state[26] and state[25], and parses column 11 into animFrames. save and load
 * write and read label, stats, hp, state, expPoints and the spell table in one fixed order, so a
 * load must be paired with a stream written by save. isLowHealth compares hp[0] with a percentage
 * of hp[2].
 */
class Creature extends BattleUnit
{
    public Creature( GameScreen2 screen )
    {
        super( screen );

        this.spellTable = new byte[ 6 ][ 22 ];
        this.hp = new int[ 4 ];
        this.stats = new short[ 23 ];
        this.state = new byte[ 70 ];
        this.commandQueue = new java.util.Vector();
    }

    /*
     * Column 11 holds a list of entries separated by '/', each with three
     * numbers separated by '%'.
     */
    void loadStatTableData() {
    	
		this.state[26] = (byte) GameCanvas.lookup( world.game.statTable, this.state[20], 13, 0, null, false);
		this.state[25] = (byte) GameCanvas.lookup( world.game.statTable, this.state[20], 12, 0, null, false);
        
        String[] effectsAnim = { "" };
        GameCanvas.lookup( world.game.statTable, this.state[20], 11, 0, effectsAnim, false);
        // The one-element array receives column 11's text; an empty value or one of four
        // characters or fewer leaves animFrames untouched.
        if ( effectsAnim[ 0 ].equals( "" ) || effectsAnim[ 0 ].length() <= 4 )
        {
            return;
        }

        String[] aeffectsAnim = GameCanvas.splitString( effectsAnim[ 0 ] , '/' );

        for( int p = 0; p < aeffectsAnim.length ; ++p )
        {
            // Entry p, such as "3%1%2", gives three numbers that become the three bytes of
            // animFrames[p].
            String[] params = GameCanvas.splitString ( aeffectsAnim[ p ], '%' );
            this.animFrames[ p ][ 0 ] = (byte) Integer.parseInt( params[ 0 ] );
            this.animFrames[ p ][ 1 ] = (byte) Integer.parseInt( params[ 1 ] );
            this.animFrames[ p ][ 2 ] = (byte) Integer.parseInt( params[ 2 ] );
        }
    } // end void


    void save( java.io.DataOutputStream dataoutputstream ) throws java.io.IOException
    {
        dataoutputstream.writeUTF( this.label );
        GameCanvas.writeArray ( dataoutputstream, this.stats, 2 );
        GameCanvas.writeArray ( dataoutputstream, this.hp, 1 );
        dataoutputstream.write( this.state );
        GameCanvas.writeArray ( dataoutputstream, this.expPoints, 1 );
        // The row count is written before the rows so that load can size the table before reading
        // them.
        dataoutputstream.writeInt( this.spellTable.length );

        for ( int i = 0; i < this.spellTable.length; i++ )
        {
            dataoutputstream.write( this.spellTable[i] );
        }
    }

    /**
     * Reads fields in exactly the order save writes them; the spell table is rebuilt from the
     * stored row count with 22-byte rows.
     */
    void load( java.io.DataInputStream datainputstream ) throws java.io.IOException
    {
        this.label = datainputstream.readUTF();
        this.stats = (short[])GameCanvas.readArray ( datainputstream, 0, 2 );
        this.hp = (int[])GameCanvas.readArray ( datainputstream, 0, 1 );
        datainputstream.read( this.state );
        this.expPoints = (int[])GameCanvas.readArray ( datainputstream, 0, 1 );
        int rowCount = datainputstream.readInt();

        this.spellTable = new byte[ rowCount ][ 22 ];

        for( int j = 0; j < rowCount; ++j )
        {
            datainputstream.read( this.spellTable[j] );
        }
    }

    /**
     * Indicates whether this creature is at low health
     * 
     * @return
     */
    public boolean isLowHealth() {
        // if health is low but more than 0
        if (this.hp[0] <= this.hp[2] * world.primarySetting / 100 && this.hp[0] != 0) {
            // Reached when hp[0] is nonzero and at most hp[2] times world.primarySetting percent;
            // for example hp[2]=100 and primarySetting=25 give a threshold of 25, so hp[0]=20
            // returns true while hp[0]=0 returns false.
            return true;
        }

        return false;
    }
}
