<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns an iWlz AW317 message into a ZorgTTP delivery (XSLT 1.0): one Record for the Client with its Bsn and
	Geboortedatum as identifying fields; Data holds the Header's BerichtCode and the client's Geslacht and
	Zorgperiode elements. Name and address are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:aw317="http://www.istandaarden.nl/iwlz/2_2/aw317/schema" exclude-result-prefixes="aw317">

	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/aw317:Bericht">
		<ZorgTTP>
			<PVM>
				<xsl:for-each select="aw317:Client">
					<Record sourceRef="{position()}" type="AW317">
						<BSN><xsl:value-of select="normalize-space(aw317:Bsn)"/></BSN>
						<Birthdate pattern="yyyy-MM-dd"><xsl:value-of select="aw317:Geboortedatum"/></Birthdate>
						<Data>
							<BerichtCode><xsl:value-of select="/aw317:Bericht/aw317:Header/aw317:BerichtCode"/></BerichtCode>
							<Geslacht><xsl:value-of select="aw317:Geslacht"/></Geslacht>
							<xsl:for-each select="aw317:Zorgperiode">
								<Zorgperiode>
									<Begindatum><xsl:value-of select="aw317:Begindatum"/></Begindatum>
									<Einddatum><xsl:value-of select="aw317:Einddatum"/></Einddatum>
									<Zorgzwaartepakket><xsl:value-of select="aw317:Zorgzwaartepakket"/></Zorgzwaartepakket>
								</Zorgperiode>
							</xsl:for-each>
						</Data>
					</Record>
				</xsl:for-each>
			</PVM>
		</ZorgTTP>
	</xsl:template>
</xsl:stylesheet>
