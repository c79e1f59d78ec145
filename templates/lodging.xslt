<?xml version="1.0" encoding="UTF-8"?>
<?name Boenden?>
<?description Varje boende med sina klubbar period för period?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Lodging">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Address/street Address/postal Address/city phone objectnr type'"/>
				<xsl:with-param name="heads">Adress|Postnummer|Ort|Telefon|Objektnummer|Typ</xsl:with-param>
			</xsl:call-template>
			<xsl:for-each select="Stays/Stay">
				<xsl:call-template name="heading">
					<xsl:with-param name="text" select="@period"/>
				</xsl:call-template>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="Clubs/Club"/>
					<xsl:with-param name="sort" select="'name'"/>
					<xsl:with-param name="cols" select="'name regNbr teamCount teamPersons Arrival/time Arrival/departureTime notes'"/>
					<xsl:with-param name="widths" select="'4 1 1 1 2 2 3'"/>
					<xsl:with-param name="heads">Klubb|Regnr|Lag|Personer|Ankomst|Avresa|Anteckningar</xsl:with-param>
				</xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
