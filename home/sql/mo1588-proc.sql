insert into INSTC.TSCXVSU65 (업무번호, MO전문, 거래전문) values (?, ?, ?)
