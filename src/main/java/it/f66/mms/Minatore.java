package it.f66.mms;

import java.util.UUID;

import org.bukkit.boss.BossBar;

/** Stato di un giocatore. */
final class Minatore {
    final UUID id;
    boolean calcolato;
    String mondo; int cx, cy, cz; // posizione dell'ultimo calcolo
    int calcoloTick;           // tick server dell'ultimo ricalcolo
    boolean inMiniera;
    boolean pericoli;
    int fascia;
    Rilevamento.Esito esito;   // ultima lettura completa
    int fasciaEffettiva;
    /**
     * Starts at -1073741824, so before the first title the last one looks very long ago.
     */
    int titoloFasciaTick = -1 << 30, titoloBuioTick = -1 << 30;
    // aria
    double aria = 100; boolean ventilato = true;
    int visitate;
    boolean ariaCalcolata;
    String ariaMondo; int ax, ay, az;
    int ariaTick;
    int sezioneCelle;
    int sezione = Regole.MEDIA;
    BossBar barra;             // qualità dell'aria
    String barraTitolo;
    int ariaDannoTick;
    // luce
    boolean alBuio; int luce; int buioTick;
    // gas
    boolean nelGas;
    int gasDannoTick;
    int preavvisoFino;
    String arma;
    UUID armatoDa;
    Sepolto.Incontro incontro;
    int secondiProva;
    // danni
    String dannoTipo; int dannoTick = -1 << 30;
    // tempo di gioco
    long onlineBase, entrato; int fetta, giroSalvataggio;

    Minatore(UUID id) { this.id = id; }
}
