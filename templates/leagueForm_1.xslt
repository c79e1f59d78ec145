<?xml version="1.0" encoding="UTF-8"?>
<?name Anmälan till serie?>
<?description Lagets anmälan med kontaktperson, speltider, spelare och betalningar, ett lag per sida?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Team">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'sport edition category regNbr payNbr Ranking/rank Contact/name Contact/phone Contact/email Contact/street Contact/postal Contact/city Notes/.'"/>
				<xsl:with-param name="heads">Sport|Upplaga|Klass|Anmälningsnummer|Betalningsnummer|Ranking|Kontaktperson|Telefon|E-post|Adress|Postnummer|Ort|Anteckningar</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Times/Time"/>
				<xsl:with-param name="cols" select="'.'"/>
				<xsl:with-param name="heads">Önskade speltider</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Players/Player"/>
				<xsl:with-param name="cols" select="'shirtNbr name birthDate email phone'"/>
				<xsl:with-param name="widths" select="'1 4 2 3 2'"/>
				<xsl:with-param name="heads">Nr|Spelare|Född|E-post|Telefon</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Payments/Payment"/>
				<xsl:with-param name="cols" select="'time method amount registrator'"/>
				<xsl:with-param name="heads">Datum|Sätt|Belopp|Registrerad av</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
